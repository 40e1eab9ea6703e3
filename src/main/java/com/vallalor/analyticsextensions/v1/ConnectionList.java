/*
 * Represents a repeated list of ConnectionItem messages as an immutable protocol buffer message,
 * with a nested Builder that assembles one. Parsing goes through PARSER into the private stream
 * constructor, which appends every field 1 entry to an ArrayList and then freezes that list.
 * writeTo and getSerializedSize emit each item as its own field 1 entry, followed by any unknown
 * fields. The Builder keeps items in a plain list, where bit 0 of bitField0_ marks a private
 * mutable copy. After getConnectionListFieldBuilder is first called, the items live in a
 * RepeatedFieldBuilderV3 instead, connectionList_ is null, and every accessor branches on
 * connectionListBuilder_.
 */
package com.vallalor.analyticsextensions.v1;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.util.List;

/**
 * <pre>
 * The list of connections supported by the server.
 * </pre>
 *
 * Protobuf type {@code tableau.analyticsextensions.v1.ConnectionList}
 */
public final class ConnectionList extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:tableau.analyticsextensions.v1.ConnectionList)
    ConnectionListOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ConnectionList.newBuilder() to construct.
  private ConnectionList(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE, newInstance and the stream constructor. It starts with the shared
   * immutable empty list, so a message that has no items holds an empty list and never null.
   */
  private ConnectionList() {
    connectionList_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // The argument is never read; it returns a new empty message.
    return new ConnectionList();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private ConnectionList(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // this() installs the empty list first, so a stream that has no field 1 still yields an empty
    // list rather than null.
    this();
    // A null registry fails here before any input is read, even though this message reads no
    // extensions.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 records whether connectionList_ has already been swapped for a private ArrayList
    // during this parse; the finally block uses it to decide whether to wrap the list.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input; otherwise the tag is the field number shifted
        // left by 3, ORed with the wire type.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2 (length-delimited): 1 << 3 | 2 = 10. Each
          // occurrence appends one item, so repeated entries accumulate in wire order.
          case 10: {
            // Only the first item replaces the shared empty list with a new ArrayList; later items
            // go into that same list.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              connectionList_ = new java.util.ArrayList<ConnectionItem>();
              mutable_bitField0_ |= 0x00000001;
            }
            connectionList_.add(
                input.readMessage(ConnectionItem.parser(), extensionRegistry));
            break;
          }
          // Any other tag is kept in unknownFields so that writeTo can emit it again. When
          // parseUnknownField returns false (for example on an end-group tag), the loop stops.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly read message is attached so a caller can recover the items read before the
      // failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O failures are wrapped so this constructor only ever throws
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // This runs on success and on failure alike, so even an unfinished message exposes a
      // read-only list. If no item was read, the bit is clear and the list is still the empty list
      // set by this().
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        connectionList_ = java.util.Collections.unmodifiableList(connectionList_);
      }
      // Unknown fields are finalized here before any exception leaves, so the unfinished message
      // attached above carries them too.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return AnalyticsExtensionsServiceOuterClass.internal_static_tableau_analyticsextensions_v1_ConnectionList_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to this class and its Builder
    // on first use.
    return AnalyticsExtensionsServiceOuterClass.internal_static_tableau_analyticsextensions_v1_ConnectionList_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ConnectionList.class, Builder.class);
  }

  /**
   * Field number 1 appears in the wire tag used by the parser, writeTo and getSerializedSize, and
   * it is mixed into hashCode.
   */
  public static final int CONNECTIONLIST_FIELD_NUMBER = 1;
  /**
   * This is either the shared empty list or an unmodifiable wrapper, set once by the parser or by
   * buildPartial. The getters therefore hand it out directly without copying.
   */
  private List<ConnectionItem> connectionList_;
  /**
   * <pre>
   ** 
   * A list of connections that the client may connect to.
   * </pre>
   *
   * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
   */
  public List<ConnectionItem> getConnectionListList() {
    // Returns the field itself. It is read-only because the parser and buildPartial install only
    // the empty list or unmodifiable lists here.
    return connectionList_;
  }
  /**
   * <pre>
   ** 
   * A list of connections that the client may connect to.
   * </pre>
   *
   * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
   */
  @Override
  public List<? extends ConnectionItemOrBuilder>
      getConnectionListOrBuilderList() {
    return connectionList_;
  }
  /**
   * <pre>
   ** 
   * A list of connections that the client may connect to.
   * </pre>
   *
   * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
   */
  @Override
  public int getConnectionListCount() {
    return connectionList_.size();
  }
  /**
   * <pre>
   ** 
   * A list of connections that the client may connect to.
   * </pre>
   *
   * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
   */
  @Override
  public ConnectionItem getConnectionList(int index) {
    // An index outside 0 to size-1 throws IndexOutOfBoundsException from List.get.
    return connectionList_.get(index);
  }
  /**
   * <pre>
   ** 
   * A list of connections that the client may connect to.
   * </pre>
   *
   * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
   */
  @Override
  public ConnectionItemOrBuilder getConnectionListOrBuilder(
      int index) {
    return connectionList_.get(index);
  }

  /**
   * Caches the result of isInitialized: -1 means not yet computed, 0 means false and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is checked here, so the first call stores 1 and every call returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Each item is written as a separate field 1 entry in list order, which is the form the parser
    // appends back in the same order.
    for (int i = 0; i < connectionList_.size(); i++) {
      output.writeMessage(1, connectionList_.get(i));
    }
    // Unknown fields kept from parsing are written after the known field.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1. Because the message is immutable, a size computed once stays
    // valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < connectionList_.size(); i++) {
      // computeMessageSize counts the tag, the length prefix and the item's bytes; for example, an
      // item of 5 bytes adds 1 + 1 + 5 = 7.
      size += CodedOutputStream
        .computeMessageSize(1, connectionList_.get(i));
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
    // Objects of another type are handed to the base class comparison.
    if (!(obj instanceof ConnectionList)) {
      return super.equals(obj);
    }
    ConnectionList other = (ConnectionList) obj;

    // List equality is element by element and order-sensitive, so the same items in a different
    // order compare unequal.
    if (!getConnectionListList()
        .equals(other.getConnectionListList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed; a hash that really comes out as 0 is simply recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // The constants 41, 19, 37, 53 and 29 spread the descriptor, field number, list and unknown
    // fields across the hash.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // The list is mixed in only when it is non-empty. This agrees with equals, because two empty
    // lists are equal anyway.
    if (getConnectionListCount() > 0) {
      hash = (37 * hash) + CONNECTIONLIST_FIELD_NUMBER;
      hash = (53 * hash) + getConnectionListList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ConnectionList parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every byte-based parseFrom overload delegates to PARSER, which runs the stream constructor
    // and reports malformed data as InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static ConnectionList parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ConnectionList parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ConnectionList parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ConnectionList parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ConnectionList parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ConnectionList parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream variants go through parseWithIOException, so read failures reach the caller as
    // IOException rather than wrapped.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ConnectionList parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ConnectionList parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix first and then only that many bytes, so several messages
    // written back to back can be read one at a time.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ConnectionList parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ConnectionList parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ConnectionList parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance takes the branch in toBuilder that returns a fresh empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ConnectionList prototype) {
    // Copies the prototype's items and unknown fields into a new builder through the typed
    // mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has no items, so no merge is needed for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder attached to a parent reports its changes upward, so that a builder nesting this
    // message sees the edits.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   **
   * The list of connections supported by the server.
   * </pre>
   *
   * Protobuf type {@code tableau.analyticsextensions.v1.ConnectionList}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:tableau.analyticsextensions.v1.ConnectionList)
      ConnectionListOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return AnalyticsExtensionsServiceOuterClass.internal_static_tableau_analyticsextensions_v1_ConnectionList_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AnalyticsExtensionsServiceOuterClass.internal_static_tableau_analyticsextensions_v1_ConnectionList_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ConnectionList.class, Builder.class);
    }

    // Construct using com.vallalor.analyticsextensions.v1.ConnectionList.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the library flag alwaysUseFieldBuilders is set, the field builder is created at once
      // and the plain-list mode is never used.
      if (ConnectionList.alwaysUseFieldBuilders) {
        getConnectionListFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // In list mode, clear returns to the shared empty list and clears bit 0, so the next edit
      // makes a copy. In field-builder mode the existing field builder is emptied and kept.
      if (connectionListBuilder_ == null) {
        connectionList_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        connectionListBuilder_.clear();
      }
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return AnalyticsExtensionsServiceOuterClass.internal_static_tableau_analyticsextensions_v1_ConnectionList_descriptor;
    }

    @Override
    public ConnectionList getDefaultInstanceForType() {
      return ConnectionList.getDefaultInstance();
    }

    @Override
    public ConnectionList build() {
      ConnectionList result = buildPartial();
      // The message's isInitialized always returns true, so build behaves like buildPartial.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ConnectionList buildPartial() {
      // The message is given the builder's list rather than a copy of it.
      ConnectionList result = new ConnectionList(this);
      int from_bitField0_ = bitField0_;
      if (connectionListBuilder_ == null) {
        // Clearing bit 0 after wrapping makes the builder copy the list before its next change, so
        // later edits cannot alter the message just built. For example, addConnectionList called
        // after build creates a new ArrayList first.
        if (((bitField0_ & 0x00000001) != 0)) {
          connectionList_ = java.util.Collections.unmodifiableList(connectionList_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.connectionList_ = connectionList_;
      } else {
        // In field-builder mode the items are built into a list that is handed to the message.
        result.connectionList_ = connectionListBuilder_.build();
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
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A ConnectionList takes the typed merge below; any other message type goes through the base
      // class's descriptor-based merge.
      if (other instanceof ConnectionList) {
        return mergeFrom((ConnectionList)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ConnectionList other) {
      // Merging the default instance would add nothing, so it returns at once, skipping the
      // onChanged notifications.
      if (other == ConnectionList.getDefaultInstance()) return this;
      if (connectionListBuilder_ == null) {
        if (!other.connectionList_.isEmpty()) {
          // When this builder holds no items, it adopts the other message's immutable list without
          // copying it. Bit 0 is cleared so that a later edit copies the list first.
          if (connectionList_.isEmpty()) {
            connectionList_ = other.connectionList_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Otherwise the other message's items are appended after the existing ones; nothing is
            // replaced or deduplicated.
            ensureConnectionListIsMutable();
            connectionList_.addAll(other.connectionList_);
          }
          onChanged();
        }
      } else {
        if (!other.connectionList_.isEmpty()) {
          // An empty field builder is disposed of and the other list is adopted as in list mode.
          // The field builder is recreated only when alwaysUseFieldBuilders is set.
          if (connectionListBuilder_.isEmpty()) {
            connectionListBuilder_.dispose();
            connectionListBuilder_ = null;
            connectionList_ = other.connectionList_;
            bitField0_ = (bitField0_ & ~0x00000001);
            connectionListBuilder_ = 
              ConnectionList.alwaysUseFieldBuilders ?
                 getConnectionListFieldBuilder() : null;
          } else {
            connectionListBuilder_.addAllMessages(other.connectionList_);
          }
        }
      }
      // Unknown fields from the other message are merged as well.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // The builder has no fields to check.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      ConnectionList parsedMessage = null;
      try {
        // Parses into a separate message and then merges it, so items read from the stream are
        // appended to those already in the builder.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On failure, whatever was parsed before the error is still merged in the finally block,
        // and then the underlying IOException is rethrown.
        parsedMessage = (ConnectionList) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Only bit 0 is used: when set, connectionList_ is a private ArrayList that this builder may
     * change in place.
     */
    private int bitField0_;

    private List<ConnectionItem> connectionList_ =
      java.util.Collections.emptyList();
    /**
     * This is copy-on-write. The shared empty list, another message's list or a list already
     * handed to a built message is first copied into a new ArrayList, and only then is bit 0 set.
     */
    private void ensureConnectionListIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        connectionList_ = new java.util.ArrayList<ConnectionItem>(connectionList_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Null until a builder view of the items is requested. Once set, it owns the items,
     * connectionList_ is null, and every accessor must check it first.
     */
    private RepeatedFieldBuilderV3<
        ConnectionItem, ConnectionItem.Builder, ConnectionItemOrBuilder> connectionListBuilder_;

    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public List<ConnectionItem> getConnectionListList() {
      if (connectionListBuilder_ == null) {
        // Wraps the list instead of copying it, so callers cannot change the builder through the
        // returned list.
        return java.util.Collections.unmodifiableList(connectionList_);
      } else {
        return connectionListBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public int getConnectionListCount() {
      if (connectionListBuilder_ == null) {
        return connectionList_.size();
      } else {
        return connectionListBuilder_.getCount();
      }
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public ConnectionItem getConnectionList(int index) {
      if (connectionListBuilder_ == null) {
        return connectionList_.get(index);
      } else {
        return connectionListBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public Builder setConnectionList(
        int index, ConnectionItem value) {
      if (connectionListBuilder_ == null) {
        // Null is rejected here in list mode; in field-builder mode the check is left to
        // RepeatedFieldBuilderV3.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureConnectionListIsMutable();
        connectionList_.set(index, value);
        onChanged();
      } else {
        connectionListBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public Builder setConnectionList(
        int index, ConnectionItem.Builder builderForValue) {
      if (connectionListBuilder_ == null) {
        ensureConnectionListIsMutable();
        // builderForValue is built at the moment of the call, so later changes to that builder do
        // not reach this list.
        connectionList_.set(index, builderForValue.build());
        onChanged();
      } else {
        connectionListBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public Builder addConnectionList(ConnectionItem value) {
      if (connectionListBuilder_ == null) {
        // The null check comes before the copy, so a rejected value leaves the list and bit 0
        // untouched.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureConnectionListIsMutable();
        connectionList_.add(value);
        onChanged();
      } else {
        connectionListBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public Builder addConnectionList(
        int index, ConnectionItem value) {
      if (connectionListBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureConnectionListIsMutable();
        // Inserting at index shifts the item there and all later items up by one; index may equal
        // the size, which appends.
        connectionList_.add(index, value);
        onChanged();
      } else {
        connectionListBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public Builder addConnectionList(
        ConnectionItem.Builder builderForValue) {
      if (connectionListBuilder_ == null) {
        ensureConnectionListIsMutable();
        connectionList_.add(builderForValue.build());
        onChanged();
      } else {
        connectionListBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public Builder addConnectionList(
        int index, ConnectionItem.Builder builderForValue) {
      if (connectionListBuilder_ == null) {
        ensureConnectionListIsMutable();
        connectionList_.add(index, builderForValue.build());
        onChanged();
      } else {
        connectionListBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public Builder addAllConnectionList(
        Iterable<? extends ConnectionItem> values) {
      if (connectionListBuilder_ == null) {
        ensureConnectionListIsMutable();
        // Appends each element of values in iteration order after the existing items.
        AbstractMessageLite.Builder.addAll(
            values, connectionList_);
        onChanged();
      } else {
        connectionListBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public Builder clearConnectionList() {
      if (connectionListBuilder_ == null) {
        // Returns to the shared empty list instead of emptying the current one, which may still be
        // shared with a built message.
        connectionList_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        connectionListBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public Builder removeConnectionList(int index) {
      if (connectionListBuilder_ == null) {
        ensureConnectionListIsMutable();
        // Later items shift down by one; an out-of-range index throws from List.remove.
        connectionList_.remove(index);
        onChanged();
      } else {
        connectionListBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public ConnectionItem.Builder getConnectionListBuilder(
        int index) {
      // Requesting an element builder switches the Builder into field-builder mode for the rest of
      // its life.
      return getConnectionListFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public ConnectionItemOrBuilder getConnectionListOrBuilder(
        int index) {
      if (connectionListBuilder_ == null) {
        // In list mode the stored item itself serves as the read-only view.
        return connectionList_.get(index);  } else {
        return connectionListBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public List<? extends ConnectionItemOrBuilder>
         getConnectionListOrBuilderList() {
      // In field-builder mode the returned list reflects builders that are still being edited.
      if (connectionListBuilder_ != null) {
        return connectionListBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(connectionList_);
      }
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public ConnectionItem.Builder addConnectionListBuilder() {
      // Appends a default item and returns its builder for editing; this also switches the Builder
      // into field-builder mode.
      return getConnectionListFieldBuilder().addBuilder(
          ConnectionItem.getDefaultInstance());
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public ConnectionItem.Builder addConnectionListBuilder(
        int index) {
      return getConnectionListFieldBuilder().addBuilder(
          index, ConnectionItem.getDefaultInstance());
    }
    /**
     * <pre>
     ** 
     * A list of connections that the client may connect to.
     * </pre>
     *
     * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
     */
    public List<ConnectionItem.Builder>
         getConnectionListBuilderList() {
      return getConnectionListFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        ConnectionItem, ConnectionItem.Builder, ConnectionItemOrBuilder>
        getConnectionListFieldBuilder() {
      // The field builder takes over connectionList_. It is told through bit 0 whether it may
      // change that list in place, and through isClean whether to report changes.
      if (connectionListBuilder_ == null) {
        connectionListBuilder_ = new RepeatedFieldBuilderV3<
            ConnectionItem, ConnectionItem.Builder, ConnectionItemOrBuilder>(
                connectionList_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // Nulling the list ensures that no code path reads a stale copy after the hand-over.
        connectionList_ = null;
      }
      return connectionListBuilder_;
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


    // @@protoc_insertion_point(builder_scope:tableau.analyticsextensions.v1.ConnectionList)
  }

  // @@protoc_insertion_point(class_scope:tableau.analyticsextensions.v1.ConnectionList)
  private static final ConnectionList DEFAULT_INSTANCE;
  static {
    // The shared empty message, built with the no-argument constructor; newBuilder,
    // getDefaultInstance and mergeFrom all rely on its identity.
    DEFAULT_INSTANCE = new ConnectionList();
  }

  public static ConnectionList getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ConnectionList>
      PARSER = new AbstractParser<ConnectionList>() {
    @Override
    public ConnectionList parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse creates a new message through the stream constructor.
      return new ConnectionList(input, extensionRegistry);
    }
  };

  /**
   * ConnectionItem.parser() is used in the same way by the stream constructor above, for the
   * nested items.
   */
  public static Parser<ConnectionList> parser() {
    return PARSER;
  }

  @Override
  public Parser<ConnectionList> getParserForType() {
    return PARSER;
  }

  @Override
  public ConnectionList getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
