/*
 * Carries a failure from the SSL code as an IOException tagged with a category code and an error
 * code, plus optional detail: a cause exception, up to two byte ranges copied from the caller's
 * buffers, and one integer. Every package-level constructor first runs setup, which stamps the
 * creation time and clears all detail fields, and then fills in only the detail its arguments
 * supply. Callers read the codes and detail through the getters, and the byte getters always hand
 * out fresh copies.
 */
package com.ibm.sslight;

import java.io.IOException;

public class SSLException extends IOException {

    static final String SOURCE = new String("src/com/ibm/sslight/src/SSLException.java, Java_SSL.SSLight, jsk4c, jsk4c000615");

    static final String VERSION = new String("1.7");

    static final String DATE = new String("00/07/10 07:13:15");

    /**
     * Category codes, passed as the first constructor argument and returned by getCategory; the
     * value 9 is not assigned.
     */
    public final static int PEERCONNECTIONTERMINATION = 0;
    public final static int MESSAGEFORMAT = 1;
    public final static int CONNECTIONESTABLISHMENT = 2;
    public final static int PEERCERTIFICATE = 3;
    public final static int TRUSTPOLICY = 4;
    public final static int CERTIFICATE = 5;
    public final static int TIMEREXPIRED = 6;
    public final static int INTERFACEERROR = 7;
    public final static int INTERNALPROCESSINGERROR = 8;
    public final static int UNEXPECTEDMESSAGE = 10;

    /**
     * Error codes, passed as the second constructor argument and returned by getError; those below
     * 100 are grouped by tens, with the certificate-related ones numbered 41 to 47.
     */
    public final static int BADRECORDMAC         = 20;
    public final static int DECOMPRESSIONFAILURE = 30;
    public final static int HANDSHAKEFAILURE     = 40;
    public final static int NOCERTIFCATE         = 41;
    public final static int BADCERTIFICATE       = 42;
    public final static int UNSUPPORTEDCERTIFICATE = 43;
    public final static int CERTIFICATEREVOKED   = 44;
    public final static int CERTIFICATEEXPIRED   = 45;
    public final static int CERTIFICATEUNKNOWN   = 46;
    public final static int ILLEGALPARAMETER     = 47;

    /**
     * The remaining error codes start at 1001 so they never collide with the lower range; each is
     * one more than the previous, up to 1032.
     */
    public final static int AFTERCERTIFICATEVALIDITYPERIOD = 1001;
    public final static int APPLICATIONREJECTED = 1002;
    public final static int BEFORECERTIFICATEVALIDITYPERIOD = 1003;
    public final static int CIPHERSUITEANDCERTIFICATEPUBLICKEYALGINCOMPATIBLE = 1004;
    public final static int CLIENTAUTHENTICATIONINVALIDWITHANONYMOUSSERVER = 1005;
    public final static int CONNECTTIMER = 1006;
    public final static int COULDNOTSATISFYREQUESTEDCIPHERSUITE = 1007;
    public final static int COULDNOTVALIDATESIGNATURE = 1008;
    public final static int EXCEPTIONOCCURRED = 1009;
    public final static int IMPROPERX509FORMAT = 1010;
    public final static int INCOMPATIBLELENGTHS = 1011;
    public final static int INVALIDPARAMETER = 1012;
    public final static int ISSUERSUBJECTNOTEQUALTOSUBJECTISSUER = 1013;
    public final static int LENGTHTOOLONG = 1014;
    public final static int LENGTHTOOSHORT = 1015;
    public final static int NOCIPHERSUITESPECIFIED = 1016;
    public final static int PEERCERTIFICATECHAINNOTTRUSTED = 1017;
    public final static int PROTOCOLVIOLATION = 1018;
    public final static int REESTABLISHEDSESSIONCIPHERSUITEWRONG = 1019;
    public final static int SERVERREQUESTNOTCONSISTENTWITHSELECTEDCIPHERSUITE = 1020;
    public final static int SIGNATUREFORMATINCORRECT = 1021;
    public final static int SIGNATURELENGTHINCORRECT = 1022;
    public final static int SIGNATUREPROBLEMONSERVERKEYEXCHANGE = 1023;
    public final static int SUBJECTNOTSIGNEDBYISSUER = 1024;
    public final static int UNSUPPORTEDCIPHERSUITE = 1025;
    public final static int UNSUPPORTEDCOMPRESSIONMETHOD = 1026;
    public final static int UNSUPPORTEDPUBLICKEYALG = 1027;
    public final static int UNSUPPORTEDSIGNINGALG = 1028;
    public final static int UNSUPPORTEDVALUE = 1029;
    public final static int UNSUPPORTEDVERSION = 1030;
    public final static int VERIFICATIONOFNEGOTIATEDCIPHERALGORITHMSFAILED = 1031;
    public final static int SERVERREJECTEDSTEPUP = 1032;

    /**
     * Detail fields stay null or 0 unless the chosen constructor sets them; the public no-argument
     * constructor even leaves category and error at 0, which equals PEERCONNECTIONTERMINATION.
     */
    private int category;
    private int error;
    private Exception e;
    private byte[] byte1;
    private byte[] byte2;
    private int int1;

    /**
     * Creation time in milliseconds since the epoch, taken in setup.
     */
    private long timestamp;

    public SSLException() {}

    /**
     * Each package-level constructor calls setup first, so any detail it assigns afterwards
     * survives the clearing that setup performs.
     */
    SSLException(int category, int error)
    {
	setup(category, error);
    }

    SSLException(int category, int error, Exception e)
    {
	setup(category, error);
	this.e = e;
    }

    /**
     * Stores a copy of length1 bytes of byte1 starting at start1, so later changes to the caller's
     * buffer do not alter the exception; the copy is null if copyBytes fails.
     */
    SSLException(int category, int error, byte[] byte1, int start1, int length1)
    {
	setup(category, error);
	this.byte1 = copyBytes(byte1, start1, length1);
    }    

    SSLException(int category, int error, byte[] byte1, int start1, int length1, byte[] byte2,
		 int start2, int length2)
    {
	setup(category, error);
	this.byte1 = copyBytes(byte1, start1, length1);
	this.byte2 = copyBytes(byte2, start2, length2);
    }    

    /**
     * The integer is extra detail for the error; for example, install passes 3 along with
     * INVALIDPARAMETER.
     */
    SSLException(int category, int error, int int1)
    {
	setup(category, error);
	this.int1 = int1;
    }

    SSLException(int category, int error, byte[] byte1, int start1, int length1, int int1)
    {
	setup(category, error);
	this.byte1 = copyBytes(byte1, start1, length1);
	this.int1 = int1;
    }

    public int getCategory()
    {
	return category;
    }

    public int getError()
    {
	return error;
    }

    public int getInt1()
    {
	return int1;
    }

    /**
     * Returns a new array on every call so callers cannot change the stored detail; byte1 must
     * have been set by one of the byte constructors.
     */
    public byte[] getByte1()
    {
	byte[] copy = new byte[byte1.length];
	System.arraycopy(byte1, 0, copy, 0, byte1.length);
	return copy;
    }

    public byte[] getByte2()
    {
	byte[] copy = new byte[byte2.length];
	System.arraycopy(byte2, 0, copy, 0, byte2.length);
	return copy;
    }

    /**
     * Clears every detail field, so constructors must assign their detail only after calling this.
     */
    private void setup(int category, int error)
    {
	timestamp = System.currentTimeMillis();
	setCategory(category);
	this.error = error;
	e = null;
	byte1 = null;
	byte2 = null;
	int1 = 0;
    }

    private void reset()
    {
    }

    void setCategory(int category)
    {
	this.category = category;
    }

    void setInt1(int int1)
    {
	this.int1 = int1;
    }

    /**
     * Clamps the copy to the buffer: a start at or past the end yields an empty array, and
     * otherwise length bytes are copied when they fit, e.g. a 10-byte buffer with start 2 and
     * length 4 gives bytes 2 to 5. Any exception from the allocation or from arraycopy, such as
     * one caused by a negative length, makes the result null instead of propagating.
     */
    private byte[] copyBytes(byte[] b, int start, int length)
    {
	int realLength = 0;
	if (start >= b.length)
	    {
		realLength = 0;
	    }
	else
	    {
		if (b.length >= (start + length))
		    {
			realLength = length;
		    }
		else
		    {
			realLength = b.length - start;
		    }
	    }
	byte[] c = null;
	try
	    {
		c = new byte[realLength];
		System.arraycopy(b, start, c, 0, realLength);
	    }
	catch (Exception e)
	    {
		c = null;
	    }
	return c;
    }
}
