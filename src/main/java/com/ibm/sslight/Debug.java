package com.ibm.sslight;

final
class Debug {
	protected static final char	printableDEFAULT = '.';

	static final void
	printAlert(final byte level, final byte description)
	{
		System.out.print("Alert: ");
		if (level == 2)
			System.out.print("Fatal, ");
		else
			System.out.print("Warning, ");

		switch (description) {
			case 0: {
				System.out.println("CloseNotify.");
				break;
			} /* case 0 */
			case 10: {
				System.out.println("UnexpectedMessage.");
				break;
			} /* case 10 */
			case 20: {
				System.out.println("BadRecordMac.");
				break;
			} /* case 20 */
			case 30: {
				System.out.println("DecompessionFailure.");
				break;
			} /* case 30 */
			case 40: {
				System.out.println("HandshakeFailure.");
				break;
			} /* case 40 */
			case 41: {
				System.out.println("NoCertificate.");
				break;
			} /* case 41 */
			case 42: {
				System.out.println("BadCertificate.");
				break;
			} /* case 42 */
			case 43: {
				System.out.println("UnsupportedCertificate.");
				break;
			} /* case 43 */
			case 44: {
				System.out.println("CertificateRevoked.");
				break;
			} /* case 44 */
			case 45: {
				System.out.println("CertificateExpired.");
				break;
			} /* case 45 */
			case 46: {
				System.out.println("CertificateUnknown.");
				break;
			} /* case 46 */
			case 47: {
				System.out.println("IllegalParameter.");
				break;
			} /* case 47 */
			default: {
				System.out.println("<UNKNOWN>");
			} /* default */
		} /* switch */
	} /* printAlert () */

	static final void
	printException(final int errno)
	{
		System.out.print("Exception: ");

		switch (errno) {
			case 10: {
				System.out.println("UnexpectedMessage.");
				break;
			} /* case 10 */
			case 20: {
				System.out.println("BadRecordMac.");
				break;
			} /* case 20 */
			case 30: {
				System.out.println("DecompessionFailure.");
				break;
			} /* case 30 */
			case -2: {
				System.out.println("EOF.");
				break;
			} /* case -2 */
			case -1: {
				System.out.println("IOException.");
				break;
			} /* case -1 */
			default: {
				System.out.println("<UNKNOWN>");
			} /* default */
		} /* switch */
	} /* printException () */

	static final void
	printBytes(final String name, final byte[] b)
	{
		printBytes(name, b, 0, b.length);
	} /* static final void printBytes (String, byte[]) */

	static final void
	printBytes(final String name, final byte[] b, int off, final int length)
	{
		try {
			int	off2 = off;
			System.out.println(name);
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < length; ++off, ++i) {
				buf.append("0123456789ABCDEF".charAt((b[off] >> 4) & 0xf));
				buf.append("0123456789ABCDEF".charAt(b[off] & 0xf));
				buf.append(" ");
				if ((i + 1) % 16 == 0 || i + 1 == length) {
					/*
					 * If we are at the end, pad out the line so that the
					 * ASCII column aligns with that of full 16-byte lines.
					 * This is only needed for the last line.
					 */
					while ((i + 1) % 16 != 0) {
							/* 3 spaces: two hex characters plus separator */
						buf.append("   ");
						++i;
					} /* while */

						/* opening border of the ASCII representation */
					buf.append(" |");
						/* Now collect the ASCII representation */
					for (; off2 <= off; ++off2) {
						int	b_off = b[off2];
						buf.append((b_off >= 0x20 && b_off <= 0x7e) ?
								(char) b_off : printableDEFAULT);
					} /* for */
					buf.append('|');
					System.out.println(buf.toString());
					buf.setLength(0);
				} /* if */
			} /* for */
		} catch (Exception e) {
			/*
			 * Debug output only; a short or bad array just ends the dump.
			 */
		} /* try */
	} /* static final void printBytes (String, byte[], int, int) */

} /* class Debug */
