/*
 * Byte codes shared across the package for value types, security levels and TLV tags, with related
 * groups laid out as bit patterns.
 */
package ixnelix;

// fast subset of RMI definitions
public interface Constants {

  // the types
  public static final byte TYPE_VOID = 0x00;
  public static final byte TYPE_BYTE = 0x01;
  public static final byte TYPE_BOOLEAN = 0x02;
  public static final byte TYPE_SHORT = 0x03;
  public static final byte TYPE_INT = 0x04;
  public static final byte TYPE_OBJECT = 0x05;
  
  /**
   * Each array code is its element code with bit 0x08 set, for example TYPE_INT 0x04 becomes
   * TYPE_INT_ARRAY 0x0C.
   */
  public static final byte TYPE_ARRAY = 0x08;
  public static final byte TYPE_BYTE_ARRAY = 0x09;
  public static final byte TYPE_BOOLEAN_ARRAY = 0x0A;
  public static final byte TYPE_SHORT_ARRAY = 0x0B;
  public static final byte TYPE_INT_ARRAY = 0x0C;
  public static final byte TYPE_OBJECT_ARRAY = 0x0D;


  // the security
  public static final byte SECURITY_PLAIN = (byte) 0x00;
  /**
   * Security codes use only the high nibble, so they never overlap the type codes; 0x30 equals
   * CONFIDENTIAL 0x10 ORed with AUTHENTIC 0x20.
   */
  public static final byte SECURITY_CONFIDENTIAL = 0x10;
  public static final byte SECURITY_AUTHENTIC = 0x20;
  public static final byte SECURITY_CONFIDENTIAL_AUTHENTIC = 0x30;
  
  // tag identifiers for TLV data
  public static final byte JDF_TAG = 0x7E;
  public static final byte FCI_TAG = 0x6F;
  public static final byte APPLICATION_DATA_TAG = 0x6E;
  public static final byte JC_RMI_DATA_TAG = 0x5E;

  // method identifier tag
  public static final byte NORMAL_TAG = (byte) 0x81;

  // the ANYBODY card AID (for unencrypted communications)
  public static final byte ANYBODY = (byte) 0x00;
}
