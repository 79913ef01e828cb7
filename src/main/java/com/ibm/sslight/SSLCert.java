/*
 * Parses a DER-encoded X.509 certificate once, in the constructor, and records the offsets and
 * lengths of its fields inside the caller's byte array instead of copying them; later methods read
 * those fields straight from the array, so they all depend on it staying unchanged. readTlv is the
 * one header decoder that every parsing step goes through. The constructor walks the fields in
 * order and calls readExtensions once the public key info is located. verify checks an RSA
 * signature against an issuer certificate's key by comparing DigestInfo bytes, or checks only the
 * validity period when no issuer is given. The other accessors copy bytes out or decode names,
 * dates and key sizes from the recorded offsets.
 */
package com.ibm.sslight;

import java.math.BigInteger;
import java.util.Date;

/**
 * Parses the DER encoding of a certificate and verifies it.
 *
 * This class supports RSA and DSA certificates.
 */
public class SSLCert {
  static final String SOURCE_INFO = new String("src/com/ibm/sslight/src/SSLCert.java, Java_SSL.SSLight, jsk4c, jsk4c000615"); static final String VERSION = new String("1.16"); static final String BUILD_DATE = new String("00/07/10 07:13:12");
/** For getNameComponent */
  public static final int
    ISSUER = 0, SUBJECT = 1, CN = 3, C = 6, L = 7, O = 10, OU = 11;

//
//--------------------------------- Instance  Variables --------------------------
//

  /** Original encoded cert. */
  byte[] data;

  /** Location data for key parts in data. */
  int[] key;

  /** Key parts as BigIntegers. */
  BigInteger[] BigIntegerKey;

  /** 1, 2, 4, 5, 12 or 27 for RSA, MD2/MD5/SHA1 with RSA, DSA or SHA1 with DSA. */
  int sigAlg;

  /** 1 -> RSA, 12 -> DSA. */
  int keyAlg;

  /** Offsets and lengths of the main fields in data. */
  int tbsOffset, tbsLength, sigOffset, sigLength,
      issuerOffset, issuerLength, subjectOffset, subjectLength,
      validityOffset, validityLength, keyByteLength;

  /** Serial number location. */
  int serialOffset /** of integer contents */, serialLength /** of integer */;

  /** Set if the extended key usage lists Netscape server gated crypto. */
  boolean flagged;

  /**
   * 1 when the explicit [0] version field is absent, otherwise the stored zero-based value plus
   * one.
   */
  int version;
  /**
   * Span of the AlgorithmIdentifier inside the tbs part, header included.
   */
  int sigAlgIdOffset, sigAlgIdLength;
  /**
   * Span of SubjectPublicKeyInfo, header included; readExtensions starts its scan just past this
   * span.
   */
  int subPubKeyOffset, subPubKeyLength;
  /**
   * Serial number contents as uppercase hex, two characters per byte.
   */
  String serialNumber;

//
//--------------------------------- Constant  Variables --------------------------
//

  static final String[] ALG_NAMES = { "", "RSA", "MD2withRSA", "", "MD5withRSA", "SHA1withRSA" };
//
//--------------------------------- Parsing --------------------------
//

/** Each BER encoded field is a tag, the length, then the value.
 * Stores the tag, the value length and the value offset in tlv. */
private void readTlv( int offset, int[] tlv ) throws SSLException {
  // Fills tlv as {tag, value length, value offset}. Short form example: bytes 02 03 at offset 10
  // give tag 2, length 3, value at 12.
  try {
    tlv[0] = ( data[ offset ] & 0xff );
    // Assumes a one-byte tag and one length byte; the long form then moves the value offset past
    // the n extra length bytes.
    tlv[2] = offset + 2;
    int len = ( data[ offset + 1 ] & 0xff );
    // Above 0x80 the low seven bits count the length bytes that follow, and Util.msbf reads them.
    if( len > 0x80 ) {
      int n;
      tlv[ 1 ] = (int) Util.msbf( data, offset + 2, n = ( len & 0x7f ) );
      tlv[ 2 ] += n;
    } else tlv[ 1 ] = len;
    // A value that would run past the end of data is rejected here, so callers may index anywhere
    // inside [tlv[2], tlv[2]+tlv[1]).
    if( tlv[ 2 ] + tlv[ 1 ] > data.length )
      throw new SSLException( SSLException.CERTIFICATE, SSLException.IMPROPERX509FORMAT, data, 0, data.length, offset );
  } catch( ArrayIndexOutOfBoundsException e ) {
    // Any read beyond the array while decoding the header becomes the same format error, carrying
    // the offset of the bad header.
    throw new SSLException( SSLException.CERTIFICATE, SSLException.IMPROPERX509FORMAT, data, 0, data.length, offset );
  }
}

/**
 * offset points at the OID tag and length is the content length of the enclosing
 * AlgorithmIdentifier, which guards that enough bytes exist. Returns a small code for each known
 * OID, or -1.
 */
private int sigAlgorithm( int offset, int length ) {
  if( data[ offset++ ] == 6 ) { // OID tag; offset is now at the OID length byte.
    // 11 bytes are needed: the tag, the length byte 9 and nine content bytes. For this family the
    // final content byte is itself the code (1, 2, 4 or 5), and getSigAlgOID appends that number
    // to its OID string.
    if( ( length >= 11 ) &&
        ( data[ offset ] == 9 ) && (  data[ offset + 1 ] == 42 ) &&
        ( data[ offset + 2 ] == -122 ) && ( data[ offset + 3 ] == 72 ) &&
        ( data[ offset + 4 ] == -122 ) && ( -9 == data[ offset + 5 ] ) &&
        ( data[ offset + 6 ] == 13 ) && ( data[ offset + 7 ] == 1 ) &&
        ( data[ offset + 8 ] == 1 ) &&
        ( ( data[ offset + 9 ] == 1 ) || ( data[ offset + 9 ] == 2 ) ||
        ( data[ offset + 9 ] == 4 ) || ( data[ offset + 9 ] == 5 ) ) )
      return data[ offset + 9 ];

    // 9 bytes are needed here (tag, length byte 7, seven content bytes); a final byte of 1 maps to
    // 12 and 3 maps to 27.
    if( ( length >= 9 ) &&
        ( data[ offset ] == 7 ) && (  data[ offset + 1 ] == 42 ) &&
        ( data[ offset + 2 ] == -122 ) && ( data[ offset + 3 ] == 72 ) &&
        ( data[ offset + 4 ] == -50 ) && ( data[ offset + 5 ] == 56 ) &&
        ( data[ offset + 6 ] == 4 ) ) {
      if( data[ offset + 7 ] == 1 )
        return 12;
      if( data[ offset + 7 ] == 3 )
        return 27;
    }

    // 7 bytes are needed (tag, length byte 5, five content bytes); these OIDs are folded onto the
    // codes 27, 5 and 12 used above.
    if( ( length >= 7 ) &&
        ( data[ offset ] == 5 ) && (  data[ offset + 1 ] == 43 ) &&
        ( data[ offset + 2 ] == 14 ) && ( data[ offset + 3 ] ==  3) &&
        ( data[ offset + 4 ] == 2 ) ) {
      if( ( data[ offset + 5 ] == 13 ) || ( data[ offset + 5 ] ==  27) )
        return 27;
      if( data[ offset + 5 ] == 29 )
        return 5;
      if( data[ offset + 5 ] == 12 )
        return 12;
    }
  }

  return -1;
}

/** Reads a sequence of three integers as offset/length pairs; the last
 *   pair is left for the public key. */
private int[] readIntegers( int offset, int[] tlv ) throws SSLException {
  // Expects a SEQUENCE holding three INTEGERs and records each one's value offset and length in
  // ints[0..5]; ints[6..7] stay zero for the caller to fill in.
  readTlv( offset, tlv );
  if( tlv[ 0 ] != 0x30 ) return null; // This was supposed to be a container for all.
  int[] ints = new int[ 8 ];
  int i = 0, key1 = 0;
  while( i < 6 ) {
    // The first pass reads at the sequence content offset, because key1 is 0; each later pass
    // reads right after the previous INTEGER, since tlv[2] still holds that INTEGER's value offset
    // and key1 its length.
    readTlv( key1 + tlv[ 2 ], tlv );
    if( tlv[ 0 ] != 2 ) break; // Wrong: it has to be an int.
    ints[ i++ ] = tlv[ 2 ];
    ints[ i++ ] = key1 = tlv[ 1 ];
  }
  // null means the outer element was not a SEQUENCE or one of the first three elements was not an
  // INTEGER.
  if( i == 6 ) return ints;
  return null;
}
//
//--------------------------------- Construction --------------------------
//

/** Parses the encoded certificate.
 * Throws an SSLException on anything wrong. */
public SSLCert( byte[] b ) throws SSLException {
  // A single scratch header that the walk below reuses: each read starts where the previous
  // field's value ended.
  int[] tlv = new int[ 3 ];

  data = b;
  try {
  // Outer Certificate SEQUENCE; its content offset is where the tbsCertificate header begins.
  readTlv( 0, tlv );

    readTlv( tbsOffset = tlv[ 2 ], tlv );
    int offset = tlv[ 2 ]; // start of the tbs contents
    // Header plus content, so tbsOffset..tbsOffset+tbsLength is exactly the byte range that verify
    // hashes.
    tbsLength = offset + tlv[ 1 ] - tbsOffset;

    // Reads ahead past the tbs part to the outer signatureAlgorithm, then to the signature BIT
    // STRING, so sigOffset is already known when sigAlg 27 is handled below.
    readTlv( tlv[ 1 ] + tlv[ 2 ], tlv );
      readTlv( tlv[ 1 ] + tlv[ 2 ], tlv );
      sigOffset = tlv[ 2 ] + 1 /** unused bits byte */;
      sigLength = tlv[ 1 ] - 1 /** unused bits byte */;

  // Optional explicit version.
  if( data[ offset ] == (byte)0xa0 ) {

    readTlv( offset, tlv );
    // tlv[2] points at the INTEGER tag inside [0]; +2 skips the tag and a one-byte length.
    // Example: A0 03 02 01 02 gives version 3.
    version = data[ tlv[ 2 ] + 2 ] + 1 /** stored zero based */;
    offset = tlv[ 1 ] + tlv[ 2 ];

  } else version = 1;

  readTlv( offset, tlv );
  serialOffset = tlv[ 2 ];
  serialLength = tlv[ 1 ];

  // Masking after the shift keeps negative bytes in range: byte 0xAF gives 'A' and then 'F'.
  char[] hex = new char[ 2 * tlv[ 1 ] ];
  for( int i = 0; i < hex.length; i += 2 ) {
    hex[ i ] = "0123456789ABCDEF".charAt( ( data[ tlv[ 2 ] + i/2 ] >> 4 ) & 0xf );
    hex[ i + 1 ] = "0123456789ABCDEF".charAt( data[ tlv[ 2 ] + i/2 ] & 0xf ); }
  serialNumber = new String( hex );

  // Starts right after the serial INTEGER; the length covers header and content.
  readTlv( sigAlgIdOffset = tlv[ 1 ] + tlv[ 2 ], tlv );
    sigAlgIdLength = tlv[ 1 ] + tlv[ 2 ] - sigAlgIdOffset;

  // Only codes 2, 4 and 5 pass unconditionally; 27 is accepted only when the signature value
  // begins with a SEQUENCE tag; every other code, -1 included, is rejected.
  if( ( ( sigAlg = sigAlgorithm( tlv[ 2 ], tlv[ 1 ] ) ) != 2 )
      && ( sigAlg != 4 )
      && ( sigAlg != 5 ) ) {
    // tlv[2] plus the OID length plus 2 (tag and length byte) lands on the parameters after the
    // OID. A fresh scratch array is passed so that tlv still describes the AlgorithmIdentifier for
    // the next step.
    if( ( sigAlg == 27 ) && ( data[ sigOffset ] == 0x30 ) )
      key = readIntegers( tlv[ 2 ] + data[ tlv[ 2 ] + 1 ] + 2, new int[ 3 ] );

    else throw new SSLException( SSLException.CERTIFICATE, SSLException.UNSUPPORTEDSIGNINGALG, data, serialOffset, serialLength );
  }

  // Issuer, validity, subject and key info follow one another; each offset is the end of the
  // previous field and each length includes the header.
  readTlv( issuerOffset = tlv[ 1 ] + tlv[ 2 ], tlv );
  issuerLength = tlv[ 1 ] + tlv[ 2 ] - issuerOffset;

  readTlv( validityOffset = tlv[ 1 ] + tlv[ 2 ], tlv );
  validityLength = tlv[ 1 ] + tlv[ 2 ] - validityOffset;

  readTlv( subjectOffset = tlv[ 1 ] + tlv[ 2 ], tlv );
  subjectLength = tlv[ 1 ] + tlv[ 2 ] - subjectOffset;

  readTlv( subPubKeyOffset = tlv[ 1 ] + tlv[ 2 ], tlv );
    subPubKeyLength = tlv[ 1 ] + tlv[ 2 ] - subPubKeyOffset;
  // Must come after subPubKeyOffset and subPubKeyLength are set, because readExtensions starts
  // from them; it uses its own scratch array, so tlv here still describes SubjectPublicKeyInfo.
  readExtensions();

    // Public key algorithm follows...
    readTlv( tlv[ 2 ], tlv );
      // The first element inside SubjectPublicKeyInfo is the key's AlgorithmIdentifier; code 1
      // selects the RSA layout, in which key holds offset/length pairs for two INTEGERs.
      if( ( keyAlg = sigAlgorithm( tlv[ 2 ], tlv[ 1 ] ) ) == 1 ) {
        key = new int[ 4 ];
          readTlv( tlv[ 1 ] + tlv[ 2 ], tlv );
          // Skips the AlgorithmIdentifier, then the BIT STRING's unused-bits byte, landing on the
          // inner SEQUENCE header.
          readTlv( tlv[ 2 ] + 1 /* unused bits byte */, tlv );
            int keyOffset = 0;
            // Two passes: the first reads the inner sequence's first INTEGER (the modulus), and
            // tlv[2] += tlv[1] then moves to the second (the exponent).
            while( keyOffset < 4 ) {
              readTlv( tlv[ 2 ], tlv );
              key[ keyOffset++ ] = tlv[ 2 ];
              key[ keyOffset++ ] = tlv[ 1 ];
              tlv[ 2 ] += tlv[ 1 ];
            }
        // Drops the leading zero sign byte: a 129-byte modulus starting with 00 gives 128.
        keyByteLength = key[ 1 ] - ( data[ key[ 0 ] ] == 0 ? 1 : 0 );
        if( keyOffset != 4 ) throw new SSLException( SSLException.CERTIFICATE, SSLException.IMPROPERX509FORMAT, data, 0, data.length );

      } else if( keyAlg == 12 ) {
        int[] keyParts;
        // The DSA parameters come from the key's own AlgorithmIdentifier when present; if that
        // read fails, those taken from the signature parameters at the earlier step stay in key,
        // and if neither exists the certificate is rejected.
        if( ( keyParts = readIntegers( tlv[ 2 ] + data[ tlv[ 2 ] + 1 ] + 2, tlv ) ) != null )
          key = keyParts;
        if( key == null )
          throw new SSLException( SSLException.CERTIFICATE, SSLException.IMPROPERX509FORMAT, data, 0, data.length, tlv[ 2 ] );
          // The element after the third parameter INTEGER is read as the subjectPublicKey BIT
          // STRING; skipping its unused-bits byte gives the INTEGER stored in key[6..7].
          readTlv( tlv[ 2 ] + tlv[ 1 ], tlv );
          readTlv( tlv[ 2 ] + 1 /* unused bits byte */, tlv );
        key[ 6 ] = tlv[ 2 ];
        key[ 7 ] = tlv[ 1 ];
        keyByteLength = key[ 1 ] - ( data[ key[ 0 ] ] == 0 ? 1 : 0 );

      } else throw new SSLException( SSLException.CERTIFICATE, SSLException.UNSUPPORTEDPUBLICKEYALG, data, serialOffset, serialLength );
    /* It could be NOTHING but an RSA or DSA cert from here. */

  } catch( SSLException e ) {
    // Rethrown unchanged so that its specific reason is not replaced by the generic handler below.
    throw e;
  } catch( ArrayIndexOutOfBoundsException e ) {
    // tlv[2] is the offset of the last header read, which points near the malformed spot.
    throw new SSLException( SSLException.CERTIFICATE, SSLException.IMPROPERX509FORMAT, data, 0, data.length, tlv[ 2 ] );
  } catch( Exception e ) {
    throw new SSLException( SSLException.CERTIFICATE, SSLException.EXCEPTIONOCCURRED, e ); }

  return;
}

//
//--------------------------------- Processing --------------------------
//

/** Scans the fields after the public key: unique IDs [1] and [2] are
 *   skipped, extensions [3] are read. */
void readExtensions() throws SSLException {
  // Seeding tlv with the key info's span makes the first read land just past it.
  int[] tlv = new int[ 3 ];
  tlv[ 1 ] = subPubKeyLength;
  tlv[ 2 ] = subPubKeyOffset;
  boolean doIt = true;
  while( doIt ) {
    readTlv( tlv[ 1 ] + tlv[ 2 ], tlv );
    // [1] and [2] unique IDs are skipped, [3] holds extensions; any other tag, normally the
    // signatureAlgorithm SEQUENCE after the tbs part, ends the scan.
    switch( tlv[ 0 ] ) {
    case 0xa1:
    case 0xa2: break;
    case 0xa3:
      readExtensionList( tlv[ 1 ], tlv[ 2 ] );
      break;
    default:
      doIt = false;
    }
  }
}

/**
 * The [3] wrapper holds a SEQUENCE of Extension elements; each is read in turn until its end
 * reaches the sequence's content end.
 */
void readExtensionList( int length, int offset ) throws SSLException {
  int[] tlv = new int[ 3 ];
  readTlv( offset, tlv );
  offset = tlv[ 2 ];
  length = tlv[ 1 ];
  // Setting tlv[1] to zero makes the first read start at the sequence content offset.
  tlv[ 1 ] = 0;
  while( tlv[ 1 ] + tlv[ 2 ] < offset + length ) {
    readTlv( tlv[ 1 ] + tlv[ 2 ], tlv );
    readExtension( tlv[ 1 ], tlv[ 2 ] );
  }
}

/**
 * Extension layout: OID, an optional BOOLEAN, then an OCTET STRING whose contents are examined.
 */
void readExtension( int length, int offset ) throws SSLException {
  byte[] extKeyUsageOid = { 85, 29, 37 };
  boolean critical = false;
  int[] tlv = new int[ 3 ];

  readTlv( offset, tlv );

  int oidOffset = tlv[ 2 ], oidLength = tlv[ 1 ];
  // A BOOLEAN (tag 1) is consumed when present, so the next header read is always the OCTET
  // STRING.
  readTlv( tlv[ 1 ] + tlv[ 2 ], tlv );
  if( tlv[ 0 ] == 0x01 ) {
    critical = data[ tlv[ 2 ] ] != 0;
    readTlv( tlv[ 1 ] + tlv[ 2 ], tlv );
  }
  // From here offset and length describe the OCTET STRING contents.
  offset = tlv[ 2 ]; length = tlv[ 1 ];

  // Only the extended key usage extension (2.5.29.37) is examined.
  if( oidLength == extKeyUsageOid.length ) {
    int i = oidLength;
    int j = 0;
    byte[] b = data;
    int k = oidOffset;
    boolean doIt = true;
    while( --i >= 0 ) doIt = doIt && ( b[ k++ ] == extKeyUsageOid[ j++ ] );
    if( doIt )
      readExtensionItems( length, offset );
  }
}

/**
 * The OCTET STRING holds a SEQUENCE of OIDs; each one is passed to checkExtensionOid.
 */
void readExtensionItems( int length, int offset ) throws SSLException {
  int[] tlv = new int[ 3 ];
  readTlv( offset, tlv );
  offset = tlv[ 2 ];
  length = tlv[ 1 ];
  tlv[ 1 ] = 0;
  while( tlv[ 1 ] + tlv[ 2 ] < offset + length ) {
    readTlv( tlv[ 1 ] + tlv[ 2 ], tlv );
    checkExtensionOid( tlv[ 1 ], tlv[ 2 ] );
  }
}

/**
 * Compares the OID content bytes with flagOid; a match sets flagged, which nothing clears.
 */
void checkExtensionOid( int length, int offset ) {
  // Netscape server gated crypto, 2.16.840.1.113730.4.1
  byte[] flagOid = { 0x60, (byte)0x86, 0x48, 1, (byte)0x86, (byte)0xf8, 0x42, 4, 1 };

  if( length == flagOid.length ) {
    int i = length--;
    int j = 0;
    byte[] b = data;
    int k = offset;
    boolean doIt = true;
    while( --i >= 0 ) doIt = doIt && ( b[ k++ ] == flagOid[ j++ ] );
    if( doIt )
      flagged = true;
  }
}

/** Returns copies of the key parts, each starting with a zero byte so
 *   they read as positive numbers. */

public byte[][] key() {
  // Two int entries per part, so RSA gives 2 arrays (modulus, exponent) and the DSA layout gives
  // 4.
  int i, j; byte[][] b = new byte[ key.length / 2 ][];
  for( i = j = 0; i < key.length; i += 2 ) {
    // A zero byte is prepended only when the part does not already start with one. Example:
    // exponent 01 00 01 becomes 00 01 00 01.
    b[ i / 2 ] = new byte[ j = key[ i + 1 ] + ( ( data[ key[ i ] ] == 0 ) ? 0 : 1 ) ];
    // The destination offset j - key[i+1] is 1 when a zero byte was prepended, and 0 otherwise.
    System.arraycopy( data, key[ i ], b[ i / 2 ], j - key[ i + 1 ], key[ i + 1 ] );
  }

  return b;
}

/** Key parts as BigIntegers, built on first use. */
BigInteger[] BigIntegerKey() {
  // Built once from key() and kept; verify uses it on the issuer certificate.
  if( BigIntegerKey == null ) {
    byte[][] b = key();
    BigIntegerKey = new BigInteger[ b.length ];
    for( int i = 0; i < b.length; i++ )
      BigIntegerKey[ i ] = new BigInteger( b[ i ] ); }

  return BigIntegerKey;
}
//
//--------------------------------- Accessor Methods --------------------------
//

/** Do a byte for byte compare of the encoded certificates. */
public boolean equals( SSLCert iCert ) {
  if( data.length == iCert.data.length ) {
    // Scans from the last byte backwards; j ends below zero only if every byte matched.
    int j = data.length; byte[] b = data; byte[] a = iCert.data;

    while( ( --j >= 0 ) && ( b[ j ] == a[ j ] ) );
    return j < 0;

  } else return false;
}

/** Returns a <em>copy</em> of the cert encoding. */
public byte[] encode() {
  byte[] b = new byte[ data.length ];
  System.arraycopy( data, 0, b, 0, b.length );
  return b;
}

/** Verifies the signature of this cert with the key of the issuing cert,
 *   or only checks the validity period if no issuer is given.
 *   Returns 0 on success, otherwise an error code. */
public int verify( SSLCert iCert ) throws SSLException {
  try {
    // Without an issuer only the current time is checked. If getValidity returns null, the
    // resulting NullPointerException is wrapped by the catch below as EXCEPTIONOCCURRED.
    if( iCert == null ) {
      Date[] d = getValidity();
      long l = System.currentTimeMillis();
      if( l < d[ 0 ].getTime() ) return SSLException.BEFORECERTIFICATEVALIDITYPERIOD;
      if( l > d[ 1 ].getTime() ) return SSLException.AFTERCERTIFICATEVALIDITYPERIOD;
      return 0;
    }

    // This certificate's issuer name, header included, must match the issuer's subject byte for
    // byte. With i = 3, index i - j - 1 runs 0, 1, 2 as j runs 2, 1, 0.
    int j, i = j = issuerLength;
    if( i != iCert.subjectLength ) return SSLException.ISSUERSUBJECTNOTEQUALTOSUBJECTISSUER;
    int k = issuerOffset;
    byte[] b = data; byte[] a = iCert.data;

    while( ( --j >= 0 ) && ( b[ k++ ] == a[ iCert.subjectOffset + ( i - j - 1 ) ] ) );
    if( j < 0 ) {
      if( iCert.keyAlg == 1 ) {

        // Construction leaves only 2, 4, 5 or 27 here, so this admits the RSA codes and sends 27
        // to UNSUPPORTEDSIGNINGALG.
        if( sigAlg <= 5 ) {
          // The signature must be exactly as long as the issuer's modulus without its sign byte.
          if( sigLength == iCert.keyByteLength ) {

            byte[] qByte = Util.rsaCrypt( false, 1, iCert.BigIntegerKey(), data, sigOffset, sigLength );
            if( qByte == null ) return SSLException.SIGNATUREFORMATINCORRECT;

            // The expected DigestInfo is built as a prefix followed by the hash of the tbs bytes.
            // 34 = 18 prefix bytes + 16 digest bytes for MD5 and MD2, and 35 = 15 + 20 for SHA-1.
            byte[] pByte = new byte[ qByte.length ];
            int pfx = 0, from = 0;

            if( ( sigAlg == 4 ) && ( qByte.length == 34 ) ) {
              // DigestInfo prefix for MD5
              pByte[ pfx++ ] = 48;
              pByte[ pfx++ ] = 32;
              pByte[ pfx++ ] = 48;
              pByte[ pfx++ ] = 12;
              pByte[ pfx++ ] = 6;
              pByte[ pfx++ ] = 8;
              pByte[ pfx++ ] = 42;
              pByte[ pfx++ ] = -122;
              pByte[ pfx++ ] = 72;
              pByte[ pfx++ ] = -122;
              pByte[ pfx++ ] = -9;
              pByte[ pfx++ ] = 13;
              pByte[ pfx++ ] = 2;
              pByte[ pfx++ ] = 5;
              pByte[ pfx++ ] = 5;
              pByte[ pfx++ ] = 0;
              pByte[ pfx++ ] = 4;
              pByte[ pfx++ ] = 16;

              // Writes the digest into pByte right after the prefix, filling it to qByte.length.
              Util.md5( null, data, tbsOffset, tbsLength, pByte, pfx );

            } else if( ( sigAlg == 5 ) && ( qByte.length == 35 ) ) {
              // DigestInfo prefix for SHA-1
              pByte[ pfx++ ] = 48;
              pByte[ pfx++ ] = 33;
              pByte[ pfx++ ] = 48;
              pByte[ pfx++ ] = 9;
              pByte[ pfx++ ] = 6;
              pByte[ pfx++ ] = 5;
              pByte[ pfx++ ] = 43;
              pByte[ pfx++ ] = 14;
              pByte[ pfx++ ] = 3;
              pByte[ pfx++ ] = 2;
              pByte[ pfx++ ] = 26;
              pByte[ pfx++ ] = 5;
              pByte[ pfx++ ] = 0;
              pByte[ pfx++ ] = 4;
              pByte[ pfx++ ] = 20;

              Util.sha1( null, data, tbsOffset, tbsLength, pByte, pfx );

            } else if( ( sigAlg == 2 ) && ( qByte.length == 34 ) ) {
              // DigestInfo prefix for MD2
              pByte[ pfx++ ] = 48;
              pByte[ pfx++ ] = 32;
              pByte[ pfx++ ] = 48;
              pByte[ pfx++ ] = 12;
              pByte[ pfx++ ] = 6;
              pByte[ pfx++ ] = 8;
              pByte[ pfx++ ] = 42;
              pByte[ pfx++ ] = -122;
              pByte[ pfx++ ] = 72;
              pByte[ pfx++ ] = -122;
              pByte[ pfx++ ] = -9;
              pByte[ pfx++ ] = 13;
              pByte[ pfx++ ] = 2;
              pByte[ pfx++ ] = 2;
              pByte[ pfx++ ] = 5;
              pByte[ pfx++ ] = 0;
              pByte[ pfx++ ] = 4;
              pByte[ pfx++ ] = 16;

              Util.md2( null, data, tbsOffset, tbsLength, pByte, pfx );

            } else return SSLException.SIGNATURELENGTHINCORRECT;

            // Compares every byte of the recovered block with the expected one; from is 0, so the
            // whole block is compared.
            j = qByte.length - from; i = k = from;

            while( ( --j >= 0 ) && ( pByte[ i++ ] == qByte[ k++ ] ) );
            if( j < 0 ) return 0;
            else return SSLException.SUBJECTNOTSIGNEDBYISSUER;
          }
          return SSLException.SUBJECTNOTSIGNEDBYISSUER;

        } else return SSLException.UNSUPPORTEDSIGNINGALG;

      } else // Only RSA issuer keys are supported.
        return SSLException.UNSUPPORTEDPUBLICKEYALG;
    }
  } catch( Exception e ) {
    throw new SSLException( SSLException.CERTIFICATE, SSLException.EXCEPTIONOCCURRED, e );
  }

  // Reached only when the issuer and subject names differ.
  return SSLException.ISSUERSUBJECTNOTEQUALTOSUBJECTISSUER;
}

public String getKeyInfo() {
  // key[1] - keyByteLength skips the sign byte, so mask is the first significant byte of the first
  // key part (the RSA modulus or DSA p).
  int mask = data[ key[ 0 ] + ( key[ 1 ] - keyByteLength ) ] & 0xff;
  int i = 0;
  // Counts leading zero bits: mask 0x0F gives i = 4, so a 128-byte part reports 1020 bits, and
  // 0x80 gives 1024.
  for( ; ( i < 8 ) && ( ( mask & ( 1 << ( 7 - i ) ) ) == 0 ); i++ );

  return new StringBuffer( keyAlg == 1 ? "RSA/" : "DSA/" ).append( Integer.toString( keyByteLength * 8 - i ) ).toString();
}

/** Returns the value of the given attribute (CN, C, L, O or OU) of the
 *   issuer or subject name, or null if it is not found. */
public String getNameComponent( int ISSUER_or_SUBJECT, int OID ) {

  byte[] b = data;
  int[] tlv = new int[ 3 ];

  try {
  int tlvV, tlvL;

  // Any selector other than ISSUER or SUBJECT gives null.
  if( ISSUER_or_SUBJECT == ISSUER ) {
    tlvV = issuerOffset; tlvL = issuerLength;
  } else if( ISSUER_or_SUBJECT == SUBJECT ) {
    tlvV = subjectOffset; tlvL = subjectLength;
  } else return null;

  if( b[ tlvV ] != 0x30 ) return null;

    // A Name is a SEQUENCE of SETs (0x31), each holding attribute SEQUENCEs; the first match found
    // in encoding order is returned.
    readTlv( tlvV, tlv );
    tlvV = tlv[ 2 ]; tlvL = tlv[ 1 ] + tlv[ 2 ];

    while( ( tlvV < tlvL ) && ( b[ tlvV ] == 0x31 ) ) {
      readTlv( tlvV, tlv );
      int tlvMax = tlv[ 1 ] + ( tlvV = tlv[ 2 ] );
      while( tlvV < tlvMax ) {
        readTlv( tlvV, tlv );
        int tlvC = tlv[ 2 ], tlvE = tlv[ 1 ];
        tlvV = tlv[ 2 ] + tlv[ 1 ];
        // Matches an attribute whose type OID has three content bytes ending in OID. The value
        // must have tag 19, 20 or 22 and a short-form length from 1 to 127.
        if( ( ( byte )( tlv[ 0 ] & 0xff ) == 0x30 ) &&
            ( b[ tlvC ] == 0x06 ) && ( b[ tlvC + 1 ] == 0x03 ) &&
            ( b[ tlvC + 2 ] == 0x55 ) && ( b[ tlvC + 3 ] == 0x04 ) &&
            ( b[ tlvC + 4 ] == OID ) &&
            ( ( b[ tlvC + 5 ] == 19 ) || ( b[ tlvC + 5 ] == 20 ) ||
            ( b[ tlvC + 5 ] == 22 ) ) &&
            ( ( tlvE = b[ tlvC + 6 ] ) > 0 ) )
          return new String( b, 0, tlvC + 7, tlvE );
      }
    }
  } catch( Exception e ) {
    // A malformed name yields null.
  }

  // Also reached when nothing matched or an exception was swallowed.
  return null;
}

/** Parses the UTCTime or GeneralizedTime validity dates.
 * @return two dates, start, end of valid range, or null
 */
public Date[] getValidity() {
  int[] tlv = new int[ 3 ];
  Date[] d = new Date[ 2 ];
  int index;

  try {
    // Reads the two times inside the Validity SEQUENCE, the start first and the end second.
    if( data[ index = validityOffset ] == 0x30 ) {
      readTlv( index, tlv );
      int max = tlv[ 2 ];

      // tmbuf holds year, month, day, hour, minute and second, then offset hours and minutes in
      // [6] and [7] and the offset sign in [8].
      for( int i = 0; i < 2; i++ ) {
        int[] tmbuf = new int[ 9 ];
        int j, k;

        tmbuf[ 8 ] = 1;
        readTlv( max, tlv );
        // 0x17 is UTCTime and 0x18 is GeneralizedTime; any other tag yields null.
        if( ( tlv[ 0 ] == 0x17 ) || ( tlv[ 0 ] == 0x18 ) ) {
          j = 0; max = tlv[ 2 ]; k = 6;
          // Each digit pair fills one field; k limits this to six fields until a '+' or '-' raises
          // it to eight for the offset.
          while( ( max < ( tlv[ 2 ] + tlv[ 1 ] ) ) && ( j < 8 ) ) {
            byte b = data[ max++ ];
            if( b == 90 /* 'Z' */ ) break;
            else if( b == 43 ) { k = 8; tmbuf[ 8 ] = -1; // Next is "+hhmm"
            } else if( b == 45 ) k = 8;
              else if( j < k ) {
                tmbuf[ j++ ] = ( b & 0xf ) * 10 + ( data[ max++ ] & 0xf );
                if( j == 2 )
                  if( tlv[ 0 ] == 0x18 ) {
                    // GeneralizedTime's first two pairs merge into one year counted from 1900, and
                    // j returns to 1 so the next pair is the month.
                    tmbuf[ 0 ] = tmbuf[ 0 ] * 100 + tmbuf[ 1 ] - 1900;
                    j = 1;
                  } else {
                    // Two-digit years below 50 get 100 added, placing them after 1999 in
                    // Date.UTC's years-since-1900 scale.
                    if( tmbuf[ 0 ] < 50 ) tmbuf[ 0 ] += 100; } } }

          // The offset is applied with the stored sign. Example: "+0130" sets the sign to -1, so 1
          // hour and 30 minutes are subtracted to reach UTC. Month is made zero-based for
          // Date.UTC.
          d[ i ] = new Date( Date.UTC( tmbuf[ 0 ], tmbuf[ 1 ] - 1, tmbuf[ 2 ], tmbuf[ 3 ] + tmbuf[ 6 ] * tmbuf[ 8 ], tmbuf[ 4 ] + tmbuf[ 7 ] * tmbuf[ 8 ], tmbuf[ 5 ] ) );
          if( i == 1 ) return d;
          continue;
        }
        return null;
      }
    }
  } catch( Exception e ) {
    // Malformed dates yield null.
  }

  return null;
}

public byte[] fingerprint() {
  // MD5 over the whole encoding, 16 bytes.
  byte[] b = new byte[ 16 ];
  Util.md5( null, data, 0, data.length, b, 0 );
  return b;
}

//
//--------------------------------- Accessor Methods (specific) --------------
//

  public int getVersion() { return version; }
  public String getSerialNumber() { return serialNumber; }
  /**
   * Copies return header-inclusive spans; getSignature excludes the unused-bits byte.
   */
  public byte[] getSigAlgIDBER() {
    byte[] b = new byte[ sigAlgIdLength ];
    System.arraycopy( data, sigAlgIdOffset, b, 0, sigAlgIdLength );
    return b;
  }
  public byte[] getSubPubKeyInfoBER() {
    byte[] b = new byte[ subPubKeyLength ];
    System.arraycopy( data, subPubKeyOffset, b, 0, subPubKeyLength );
    return b;
  }
  public byte[] getSignature() {
    byte[] b = new byte[ sigLength ];
    System.arraycopy( data, sigOffset, b, 0, sigLength );
    return b;
  }
  public byte[] getEncoding() {
    byte[] b = new byte[ data.length ];
    System.arraycopy( data, 0, b, 0, data.length );
    return b;
  }
  /**
   * Codes 1, 2, 4 and 5 are the final OID arc, as parsed by sigAlgorithm; 12 and 27 map to fixed
   * strings and anything else to null.
   */
  public String getSigAlgOID()
    { return ( ( sigAlg == 1 || sigAlg == 2 || sigAlg == 4 || sigAlg == 5  ) ?
                new StringBuffer( "1.2.840.113549.1.1." ).append( sigAlg ).toString() :
         ( ( sigAlg == 12 ) ? "1.2.840.10040.4.1" :
           ( ( sigAlg == 27 ) ? "1.2.840.10040.4.3" :
             null ) ) ); }
  /**
   * ALG_NAMES is indexed only by the codes 1, 2, 4 and 5.
   */
  public String getSigAlgName()
    { return ( ( sigAlg == 1 || sigAlg == 2 || sigAlg == 4 || sigAlg == 5  ) ?
             ALG_NAMES[ sigAlg ] :
         ( ( sigAlg == 12 ) ? "DSA" :
           ( ( sigAlg == 27 ) ? "SHA1withDSA" :
             null ) ) ); }

  /**
   * Same bit count as getKeyInfo: the byte length times 8 minus the leading zero bits of the first
   * significant byte.
   */
  public int getKeySize() {
    int mask = data[ key[ 0 ] + ( key[ 1 ] - keyByteLength ) ] & 0xff;
    int i = 0;
    for( ; ( i < 8 ) && ( ( mask & ( 1 << ( 7 - i ) ) ) == 0 ); i++ );
    return keyByteLength * 8 - i;
  }

  /**
   * Set by checkExtensionOid while the constructor reads the extensions.
   */
  boolean isFlagged() { return flagged; }

  /** True if this cert verifies with its own key. */
  boolean isSelfSigned() {
    // Checks the issuer name against the certificate's own subject and the signature against its
    // own key; any exception counts as not self-signed.
    try { return verify( this ) == 0; } catch( SSLException e ) { return false; }
  }
}
