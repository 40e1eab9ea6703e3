/*
 * Declares a node handle obtained inside a transaction, whose create and write results supply
 * versioned bytes.
 */
package com.elverel.tabadmin.storage;

import java.util.function.Supplier;

public interface ITransactionNode {
  Path getPath();

  ITransactionResult create(byte[] data);

  ITransactionResult write(Versioned<byte[]> data);

  void delete();

  public interface ITransactionResult extends Supplier<Versioned<byte[]>> {}
}
