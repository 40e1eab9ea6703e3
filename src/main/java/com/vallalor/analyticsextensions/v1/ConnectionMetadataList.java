/*
 * Holds a repeated list of ConnectionMetadata messages as field 1 and converts it to and from the
 * protobuf wire format. Every parseFrom variant goes through PARSER, which runs the stream
 * constructor; that constructor gathers each field-1 entry into a list, keeps other fields as
 * unknown fields, and seals both as read-only. The nested Builder holds entries in a plain list
 * that is copied before its first write, or in a RepeatedFieldBuilderV3 once nested builders are
 * requested. buildPartial hands the list to a new instance whose serialized size and hash are
 * cached after first use.
 */
package com.vallalor.analyticsextensions.v1;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code tableau.analyticsextensions.v1.ConnectionMetadataList}
 */
public final class ConnectionMetadataList extends GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:tableau.analyticsextensions.v1.ConnectionMetadataList)
    ConnectionMetadataListOrBuilder {
  private static final long serialVersionUID = 0L;
  /**
   * Used only by buildPartial: the list field is left null here, and buildPartial assigns it right
   * after this call.
   */
  private ConnectionMetadataList(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Starts with the shared empty list, so an instance with no entries allocates nothing;
   * DEFAULT_INSTANCE and the stream constructor both begin here.
   */
  private ConnectionMetadataList() {
    connectionMetadataList_ = Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused", "ConstantConditions"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new ConnectionMetadataList();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until the stream ends or parseUnknownField reports a group end; a null registry is
   * rejected before any byte is read.
   */
  private ConnectionMetadataList(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records that the list has been swapped from the shared empty list for a fresh
    // ArrayList, so later entries append to it.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field number 1 shifted left by three, plus wire type 2 (length-delimited): 8
          // + 2 = 10.
          case 10: {
            // The ArrayList is created on the first entry only; three entries in the input give
            // one allocation and three adds.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              connectionMetadataList_ = new ArrayList<ConnectionMetadata>();
              mutable_bitField0_ |= 0x00000001;
            }
            connectionMetadataList_.add(
                input.readMessage(ConnectionMetadata.parser(), extensionRegistry));
            break;
          }
          default: {
            // Fields other than 1 are stored in the unknown-field set, so writeTo emits them again
            // after the known entries.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching the partly filled message lets Builder.mergeFrom recover the entries read before
      // the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even a partial message holds a read-only list; with the
      // bit clear, the list is still the empty list from this().
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        connectionMetadataList_ = Collections.unmodifiableList(connectionMetadataList_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return AnalyticsExtensionsServiceOuterClass.internal_static_tableau_analyticsextensions_v1_ConnectionMetadataList_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return AnalyticsExtensionsServiceOuterClass.internal_static_tableau_analyticsextensions_v1_ConnectionMetadataList_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ConnectionMetadataList.class, Builder.class);
  }

  /**
   * Used by hashCode; writeTo and getSerializedSize write the literal 1 instead.
   */
  public static final int CONNECTIONMETADATALIST_FIELD_NUMBER = 1;
  private List<ConnectionMetadata> connectionMetadataList_;
  /**
   * Returns the stored list itself, not a copy.
   */
  public List<ConnectionMetadata> getConnectionMetadataListList() {
    return connectionMetadataList_;
  }
  public List<? extends ConnectionMetadataOrBuilder>
      getConnectionMetadataListOrBuilderList() {
    return connectionMetadataList_;
  }
  public int getConnectionMetadataListCount() {
    return connectionMetadataList_.size();
  }
  /**
   * Indexes straight into the list, so an index outside 0 to count minus 1 throws
   * IndexOutOfBoundsException.
   */
  public ConnectionMetadata getConnectionMetadataList(int index) {
    return connectionMetadataList_.get(index);
  }
  public ConnectionMetadataOrBuilder getConnectionMetadataListOrBuilder(
      int index) {
    return connectionMetadataList_.get(index);
  }

  /**
   * Cache for isInitialized: -1 means not yet checked, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the first check always caches 1 and every call
    // returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Entries go out in list order, each as field 1, and the unknown fields follow all of them.
    for (int i = 0; i < connectionMetadataList_.size(); i++) {
      output.writeMessage(1, connectionMetadataList_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize stays -1 until the first call; caching is valid because an instance's fields
    // are not changed after construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < connectionMetadataList_.size(); i++) {
      // Each entry's size counts the tag, the length varint and the body: an entry with a 5-byte
      // body adds 1 + 1 + 5 = 7.
      size += CodedOutputStream
        .computeMessageSize(1, connectionMetadataList_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ConnectionMetadataList)) {
      // For objects of another type the superclass comparison decides the result.
      return super.equals(obj);
    }
    ConnectionMetadataList other = (ConnectionMetadataList) obj;

    if (!getConnectionMetadataListList()
        .equals(other.getConnectionMetadataListList())) return false;
    // Unknown fields take part in equality, so two lists with the same entries but different
    // unknown fields are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed, so a hash that works out to 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // The field is mixed in only when the list is non-empty, so every empty list hashes from the
    // descriptor and unknown fields alone.
    if (getConnectionMetadataListCount() > 0) {
      hash = (37 * hash) + CONNECTIONMETADATALIST_FIELD_NUMBER;
      hash = (53 * hash) + getConnectionMetadataListList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every byte-source overload hands the whole input to PARSER, which builds the message through
   * the stream constructor.
   */
  public static ConnectionMetadataList parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ConnectionMetadataList parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ConnectionMetadataList parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ConnectionMetadataList parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ConnectionMetadataList parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ConnectionMetadataList parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream overloads declare IOException because reading the stream itself can fail, not only the
   * decoding.
   */
  public static ConnectionMetadataList parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ConnectionMetadataList parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Delimited parsing first reads a varint length, then exactly that many bytes, so several
   * messages can share one stream; it returns null if the stream is already at its end.
   */
  public static ConnectionMetadataList parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ConnectionMetadataList parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ConnectionMetadataList parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ConnectionMetadataList parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on the default instance yields an empty Builder without a merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ConnectionMetadataList prototype) {
    // The prototype's entries and unknown fields are merged into a fresh empty builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent builder is told of changes through this link when the list sits inside an
    // enclosing message builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code tableau.analyticsextensions.v1.ConnectionMetadataList}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:tableau.analyticsextensions.v1.ConnectionMetadataList)
      ConnectionMetadataListOrBuilder {
    /**
     * Builder keeps entries in list mode (connectionMetadataList_ plus bit 0x1) until a nested
     * builder is requested, then in field-builder mode (connectionMetadataListBuilder_ non-null,
     * list null); each accessor branches on which mode is active.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return AnalyticsExtensionsServiceOuterClass.internal_static_tableau_analyticsextensions_v1_ConnectionMetadataList_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AnalyticsExtensionsServiceOuterClass.internal_static_tableau_analyticsextensions_v1_ConnectionMetadataList_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ConnectionMetadataList.class, Builder.class);
    }

    // Construct using com.vallalor.analyticsextensions.v1.ConnectionMetadataList.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // With alwaysUseFieldBuilders set, the builder enters field-builder mode at once instead of
      // waiting for the first nested-builder call.
      if (ConnectionMetadataList.alwaysUseFieldBuilders) {
        getConnectionMetadataListFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      if (connectionMetadataListBuilder_ == null) {
        // Dropping back to the shared empty list and clearing bit 0x1 means the next write makes a
        // fresh ArrayList.
        connectionMetadataList_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        connectionMetadataListBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return AnalyticsExtensionsServiceOuterClass.internal_static_tableau_analyticsextensions_v1_ConnectionMetadataList_descriptor;
    }

    @Override
    public ConnectionMetadataList getDefaultInstanceForType() {
      return ConnectionMetadataList.getDefaultInstance();
    }

    @Override
    public ConnectionMetadataList build() {
      // isInitialized is always true here, so build never throws for this message.
      ConnectionMetadataList result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ConnectionMetadataList buildPartial() {
      ConnectionMetadataList result = new ConnectionMetadataList(this);
      int from_bitField0_ = bitField0_;
      if (connectionMetadataListBuilder_ == null) {
        // With bit 0x1 set the list is this builder's own ArrayList; it is wrapped read-only and
        // the bit cleared, so the next builder write copies it instead of changing the list the
        // result now holds.
        if (((bitField0_ & 0x00000001) != 0)) {
          connectionMetadataList_ = Collections.unmodifiableList(connectionMetadataList_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        // With the bit clear the list is not owned by this builder, so it is passed on unchanged.
        result.connectionMetadataList_ = connectionMetadataList_;
      } else {
        // In field-builder mode the field builder produces the list, building any nested builders
        // it holds.
        result.connectionMetadataList_ = connectionMetadataListBuilder_.build();
      }
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof ConnectionMetadataList) {
        // A message of this exact type takes the typed merge below; any other goes through the
        // superclass merge.
        return mergeFrom((ConnectionMetadataList)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ConnectionMetadataList other) {
      // An identity check against the default instance skips a merge that would add nothing.
      if (other == ConnectionMetadataList.getDefaultInstance()) {
        return this;
      }
      if (connectionMetadataListBuilder_ == null) {
        if (!other.connectionMetadataList_.isEmpty()) {
          // When this builder is empty, it adopts the other list without copying and clears bit
          // 0x1; a later add then copies first, so merging two entries and adding one yields a new
          // ArrayList of three.
          if (connectionMetadataList_.isEmpty()) {
            connectionMetadataList_ = other.connectionMetadataList_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Otherwise the list is made mutable and the other entries are appended after the
            // existing ones.
            ensureConnectionMetadataListIsMutable();
            connectionMetadataList_.addAll(other.connectionMetadataList_);
          }
          onChanged();
        }
      } else {
        if (!other.connectionMetadataList_.isEmpty()) {
          // An empty field builder is discarded so the other list can be adopted without copying;
          // it is recreated only when alwaysUseFieldBuilders is set.
          if (connectionMetadataListBuilder_.isEmpty()) {
            connectionMetadataListBuilder_.dispose();
            connectionMetadataListBuilder_ = null;
            connectionMetadataList_ = other.connectionMetadataList_;
            bitField0_ = (bitField0_ & ~0x00000001);
            connectionMetadataListBuilder_ = 
              GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getConnectionMetadataListFieldBuilder() : null;
          } else {
            connectionMetadataListBuilder_.addAllMessages(other.connectionMetadataList_);
          }
        }
      }
      // Unknown fields are merged in every case, after the entries.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ConnectionMetadataList parsedMessage = null;
      try {
        // Parsing goes through PARSER into a separate message, which is then merged into this
        // builder.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse failure the entries read so far are still merged by the finally block before
        // the unwrapped exception is thrown.
        parsedMessage = (ConnectionMetadataList) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 set means connectionMetadataList_ is an ArrayList owned by this builder and may be
     * changed in place.
     */
    private int bitField0_;

    private List<ConnectionMetadata> connectionMetadataList_ =
      Collections.emptyList();
    private void ensureConnectionMetadataListIsMutable() {
      // Copy-on-write: a shared or read-only list is copied into a new ArrayList before the first
      // change, and the bit stops a second copy.
      if (!((bitField0_ & 0x00000001) != 0)) {
        connectionMetadataList_ = new ArrayList<ConnectionMetadata>(connectionMetadataList_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Once created, this field builder holds every entry and connectionMetadataList_ stays null.
     */
    private RepeatedFieldBuilderV3<
        ConnectionMetadata, ConnectionMetadata.Builder, ConnectionMetadataOrBuilder> connectionMetadataListBuilder_;

    public List<ConnectionMetadata> getConnectionMetadataListList() {
      if (connectionMetadataListBuilder_ == null) {
        // Callers get a read-only view, so they cannot change the builder's list without going
        // through its methods.
        return Collections.unmodifiableList(connectionMetadataList_);
      } else {
        return connectionMetadataListBuilder_.getMessageList();
      }
    }
    public int getConnectionMetadataListCount() {
      if (connectionMetadataListBuilder_ == null) {
        return connectionMetadataList_.size();
      } else {
        return connectionMetadataListBuilder_.getCount();
      }
    }
    public ConnectionMetadata getConnectionMetadataList(int index) {
      if (connectionMetadataListBuilder_ == null) {
        return connectionMetadataList_.get(index);
      } else {
        return connectionMetadataListBuilder_.getMessage(index);
      }
    }
    public Builder setConnectionMetadataList(
        int index, ConnectionMetadata value) {
      if (connectionMetadataListBuilder_ == null) {
        // In list mode a null entry is rejected here; in field-builder mode the field builder
        // receives the value.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureConnectionMetadataListIsMutable();
        connectionMetadataList_.set(index, value);
        onChanged();
      } else {
        connectionMetadataListBuilder_.setMessage(index, value);
      }
      return this;
    }
    public Builder setConnectionMetadataList(
        int index, ConnectionMetadata.Builder builderForValue) {
      if (connectionMetadataListBuilder_ == null) {
        ensureConnectionMetadataListIsMutable();
        // The value builder is built at call time, so later changes to it are not reflected in
        // this list.
        connectionMetadataList_.set(index, builderForValue.build());
        onChanged();
      } else {
        connectionMetadataListBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    public Builder addConnectionMetadataList(ConnectionMetadata value) {
      if (connectionMetadataListBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureConnectionMetadataListIsMutable();
        connectionMetadataList_.add(value);
        onChanged();
      } else {
        connectionMetadataListBuilder_.addMessage(value);
      }
      return this;
    }
    public Builder addConnectionMetadataList(
        int index, ConnectionMetadata value) {
      if (connectionMetadataListBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureConnectionMetadataListIsMutable();
        connectionMetadataList_.add(index, value);
        onChanged();
      } else {
        connectionMetadataListBuilder_.addMessage(index, value);
      }
      return this;
    }
    public Builder addConnectionMetadataList(
        ConnectionMetadata.Builder builderForValue) {
      if (connectionMetadataListBuilder_ == null) {
        ensureConnectionMetadataListIsMutable();
        connectionMetadataList_.add(builderForValue.build());
        onChanged();
      } else {
        connectionMetadataListBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    public Builder addConnectionMetadataList(
        int index, ConnectionMetadata.Builder builderForValue) {
      if (connectionMetadataListBuilder_ == null) {
        ensureConnectionMetadataListIsMutable();
        connectionMetadataList_.add(index, builderForValue.build());
        onChanged();
      } else {
        connectionMetadataListBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    public Builder addAllConnectionMetadataList(
        Iterable<? extends ConnectionMetadata> values) {
      if (connectionMetadataListBuilder_ == null) {
        ensureConnectionMetadataListIsMutable();
        AbstractMessageLite.Builder.addAll(
            values, connectionMetadataList_);
        onChanged();
      } else {
        connectionMetadataListBuilder_.addAllMessages(values);
      }
      return this;
    }
    public Builder clearConnectionMetadataList() {
      if (connectionMetadataListBuilder_ == null) {
        // Clearing restores the shared empty list and clears bit 0x1 instead of emptying the old
        // list, which may be shared with a built message.
        connectionMetadataList_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        connectionMetadataListBuilder_.clear();
      }
      return this;
    }
    public Builder removeConnectionMetadataList(int index) {
      if (connectionMetadataListBuilder_ == null) {
        ensureConnectionMetadataListIsMutable();
        // Removal shifts later entries down by one; an index out of range throws.
        connectionMetadataList_.remove(index);
        onChanged();
      } else {
        connectionMetadataListBuilder_.remove(index);
      }
      return this;
    }
    public ConnectionMetadata.Builder getConnectionMetadataListBuilder(
        int index) {
      // Asking for a nested builder moves this builder into field-builder mode, where it then
      // stays.
      return getConnectionMetadataListFieldBuilder().getBuilder(index);
    }
    public ConnectionMetadataOrBuilder getConnectionMetadataListOrBuilder(
        int index) {
      if (connectionMetadataListBuilder_ == null) {
        return connectionMetadataList_.get(index);  } else {
        return connectionMetadataListBuilder_.getMessageOrBuilder(index);
      }
    }
    public List<? extends ConnectionMetadataOrBuilder>
         getConnectionMetadataListOrBuilderList() {
      if (connectionMetadataListBuilder_ != null) {
        return connectionMetadataListBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(connectionMetadataList_);
      }
    }
    public ConnectionMetadata.Builder addConnectionMetadataListBuilder() {
      // A new entry starts from the default ConnectionMetadata and is appended at the end; the
      // returned builder edits it in place.
      return getConnectionMetadataListFieldBuilder().addBuilder(
          ConnectionMetadata.getDefaultInstance());
    }
    public ConnectionMetadata.Builder addConnectionMetadataListBuilder(
        int index) {
      return getConnectionMetadataListFieldBuilder().addBuilder(
          index, ConnectionMetadata.getDefaultInstance());
    }
    public List<ConnectionMetadata.Builder>
         getConnectionMetadataListBuilderList() {
      return getConnectionMetadataListFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        ConnectionMetadata, ConnectionMetadata.Builder, ConnectionMetadataOrBuilder>
        getConnectionMetadataListFieldBuilder() {
      if (connectionMetadataListBuilder_ == null) {
        // The field builder takes over the current list, whether this builder owns it (bit 0x1),
        // the parent to notify and the clean state.
        connectionMetadataListBuilder_ = new RepeatedFieldBuilderV3<
            ConnectionMetadata, ConnectionMetadata.Builder, ConnectionMetadataOrBuilder>(
                connectionMetadataList_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // Nulling the list leaves the field builder as the one place entries are kept.
        connectionMetadataList_ = null;
      }
      return connectionMetadataListBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:tableau.analyticsextensions.v1.ConnectionMetadataList)
  }

  // @@protoc_insertion_point(class_scope:tableau.analyticsextensions.v1.ConnectionMetadataList)
  private static final ConnectionMetadataList DEFAULT_INSTANCE;
  static {
    // The shared empty instance compared against in toBuilder and mergeFrom, and returned as the
    // default for this type.
    DEFAULT_INSTANCE = new ConnectionMetadataList();
  }

  public static ConnectionMetadataList getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ConnectionMetadataList>
      PARSER = new AbstractParser<ConnectionMetadataList>() {
    @Override
    public ConnectionMetadataList parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Partial parsing builds the message without an isInitialized check, which here is always
      // true anyway.
      return new ConnectionMetadataList(input, extensionRegistry);
    }
  };

  public static Parser<ConnectionMetadataList> parser() {
    return PARSER;
  }

  @Override
  public Parser<ConnectionMetadataList> getParserForType() {
    return PARSER;
  }

  @Override
  public ConnectionMetadataList getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
