package com.vallalor.analyticsextensions.v1;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read-only view shared by ConnectionList and its Builder, so code can read the connection items
 * without knowing whether it holds a built message or a builder still being edited.
 */
public interface ConnectionListOrBuilder extends
    // @@protoc_insertion_point(interface_extends:tableau.analyticsextensions.v1.ConnectionList)
    MessageOrBuilder {

  /**
   * <pre>
   ** 
   * A list of connections that the client may connect to.
   * </pre>
   *
   * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
   */
  List<ConnectionItem> 
      getConnectionListList();
  /**
   * <pre>
   ** 
   * A list of connections that the client may connect to.
   * </pre>
   *
   * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
   */
  ConnectionItem getConnectionList(int index);
  /**
   * <pre>
   ** 
   * A list of connections that the client may connect to.
   * </pre>
   *
   * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
   */
  int getConnectionListCount();
  /**
   * <pre>
   ** 
   * A list of connections that the client may connect to.
   * </pre>
   *
   * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
   */
  List<? extends ConnectionItemOrBuilder> 
      getConnectionListOrBuilderList();
  /**
   * <pre>
   ** 
   * A list of connections that the client may connect to.
   * </pre>
   *
   * <code>repeated .tableau.analyticsextensions.v1.ConnectionItem ConnectionList = 1;</code>
   */
  ConnectionItemOrBuilder getConnectionListOrBuilder(
      int index);
}
