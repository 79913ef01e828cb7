package com.ibm.sslight;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

final class Util
{
	/**
	* Compare n bytes of b1 from position i1 with n bytes of b2 from position i2, returns True when equal.
	*/
	public static boolean cmp(byte[] b1, int i1, byte[] b2, int i2, int n)
	{
		while (--n >= 0)
			if (b1[i1++] != b2[i2++])
				return(false);
		return(true);
	}

	public static long msbf(byte[] data, int i, int n)
	{
		long v = 0;
		do
			v |= (long)(data[i++] & 0xff) << (--n * 8);
		while (n > 0);
		return(v);
	}

	public static void msbf(int v, byte[] data, int i, int n)
	{
		do
			data[i++] = (byte)(v >>> (--n * 8));
		while (n > 0);
	}

	public static void msbf(long v, byte[] data, int i, int n)
	{
		do
			data[i++] = (byte)(v >>> (--n * 8));
		while (n > 0);
	}

	public static int lsbf(byte[] data, int i, int n)
	{
		int i0 = 0;
		int v  = 0;
		do
			v |= (data[i + i0] & 0xff) << (i0 * 8);
		while (++i0 < n);
		return(v);
	}

	public static int lsbf(byte[] data, int i)
	{
		return((data[i] & 0xff)|((data[i+1] & 0xff)<<8)|((data[i+2] & 0xff)<<16)|((data[i+3] & 0xff)<<24));
	}

	public static void lsbf(int v, byte[] data, int i, int n)
	{
		int i0 = 0;
		do
			data[i + i0] = (byte)(v >>> (i0 * 8));
		while (++i0 < n);
	}

	public static int rl(int a, int n)
	{
		return((a << n) | (a >>> -n));
	}

	public static int rr(int a, int n)
	{
		return((a >>> n) | (a << -n));
	}

	/// TRNG

	/** P64: modulus reducing the collected samples to 64 bits */
	private final static BigInteger P64 = new BigInteger("FFFFFFFFFFFFFFC5", 16);

	/** ones: number of ones seen in seeds */
	private final static int[] ones = new int[16];
	/** P1s: the averaged seen probability of ones in seeds */
	private static double[] oldP1s = new double[16];
	/** sbuf: buffer of trng samples */
	private static byte[] sbuf = new byte[256];
	/** accu: contains bits for reseeding the RNG */
	private static long accu;
	/** bits: fill level of accu */
	private static int bits;

	/**
	* Generate True Random Numbers (TRNG): fills len bytes of to from off with bits taken from how often a busy loop runs within one tick of the system clock.
	*/
	public static void trng(byte[] to, int off, int len)
	{
		collect:
		while (len > 0)
		{
			if (bits >= 8)
				to[off + --len] = (byte)(accu >>> (bits -= 8));
			else
			{
				// collect samples of timing seeds
				double p1s[] = new double[16];
				int n, i, n0, n1;
				long t;
				int s;

				n0 = ones[0];
				n = 0;
				i = 0;
				do
					ones[i] = 0;
				while (++i < 16);
				for (;;)
				{
					// get seed: loop rounds until the clock ticks
					s = 0;
					do
					{
						t = System.currentTimeMillis();
						while (t == System.currentTimeMillis())
							s++;
					}
					while (s == 0);
					// count samples
					n++;
					// sample buffer full: enlarge it and start over
					if (n * 2 > sbuf.length)
					{
						sbuf = new byte[sbuf.length + 256];
						continue collect;
					}
					Util.msbf(s, sbuf, (sbuf.length - (n * 2)), 2);
					// estimate the information of the samples per bit position
					i = 0;
					double info = 0;
					if (n >= n0)
						do
						{
							n1 = (ones[i] += s & 1);
							n0 = n - n1;
							s >>>= 1;
							double p1 = (n1 / (double)n + oldP1s[i]) / 2;
							double p0 = (1 - (p1s[i] = p1));
							if (p0 * p1 > 0)
								info += ((p1 * Math.log(p1) * n1) + (p0 * Math.log(p0) * n0)) / -Math.log(2);
						}
						while (++i < 16);
					if (!(info < 128))
						break;
				}
				oldP1s = p1s;
				// post processing: square the samples modulo P64 into 64 bits
				BigInteger b;
				accu = (b = new BigInteger(sbuf)).multiply(b).remainder(P64).longValue();
				// sample count from which the next run estimates the information
				ones[0] = (int)((n / 2) * (accu & 1L));
				bits = 64;
			}
		}
	}

	// RANDOM

	private static byte[] seed = new byte[8 * 4]; // MD5-mixed
	private static int ri;
	/** Platform random source combined with the seed bytes */
	private static final SecureRandom secureRandom = new SecureRandom();
	/** A seed byte is refreshed from the TRNG every trMix-th random byte */
	static int trMix = 128;

	static
	{
		// Generate the seed from the TRNG
		Util.trng(seed, 0, seed.length);
		// Mix it through MD5
		Util.md5(null, seed, 0, seed.length, seed, 0);
	}

	// Randomize the next n bytes:
	static void random(byte[] to, int off, int n)
	{
		synchronized (seed)
		{
			byte[] sr = new byte[n];
			secureRandom.nextBytes(sr);
			for (int i = 0; i < n; i++)
			{
				int ri8 = ++ri % 8;
				// refresh one seed byte from the TRNG
				if ((ri % trMix) == 0)
				{
					byte b = seed[ri8];
					Util.trng(seed, ri8, 1);
					seed[ri8] ^= b;
				}
				// remix the seed every eighth byte
				if (ri8 == 0)
					Util.md5(null, seed, 0, seed.length, seed, 0);
				to[off++] = (byte)(seed[ri8] ^ sr[i]);
			}
		}
	}

	// SHA-1

	/**
	* SHA-1 of len bytes of data from off, written as 20 bytes to to at pos
	* @param state when not null, state[5] is added to the length used in the padding
	*/
	public static void sha1(int[] state, byte[] data, int off, int len, byte[] to, int pos)
	{
		// SHA-1 registers
		int a = 0x67452301;
		int b = 0xefcdab89;
		int c = 0x98badcfe;
		int d = 0x10325476;
		int e = 0xc3d2e1f0;
		// word index within the block
		int i = 0;
		// message schedule
		int[] w = new int[80];
		// data words not yet read
		int l0 = len / 4;
		// Repeat until the length has been appended
		boolean scanned = false;
		// set once the end marker has been appended
		boolean appended = false;
		// 16-words chunks
		while (!scanned)
		{
			for (i = 0; i < 16 && l0 > 0; i++)
			{
				w[i] = (data[off + 3] & 0xff)|((data[off + 2] & 0xff) << 8)|((data[off + 1] & 0xff) << 16)|((data[off] & 0xff) << 24);
				off += 4;
				l0--;
			}
			// end of data: padding
			if (i < 16)
			{
				if (to == null)
					break;
				if (! appended)
				{
					// remaining bytes followed by the end marker
					int l1;
					w[i++] = ((l1 = len % 4) != 0)
						? (int)Util.msbf(data, off, l1) << (4 - l1) * 8 | 1 << 31 - l1 * 8
						// end-marker
						: 0x80000000;
					// no room for the length: finish this block with zeros
					if (i == 15)
						w[15] = 0;
					appended = true;
				}
				if (i <= 14)
				{
					// finalize the bit-padding
					for (; i < 14; i++)
						w[i] = 0;
					// data length in bits
					if (state != null)
						len += state[5];
					w[14] = len >>> 29;
					w[15] = len << 3;
					scanned = true;
				}
				i = 16;
			}
			// expand the message schedule
			do
			{
				int t;
				w[i] = (t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16]) << 1 | (t >>> 31);
			}
			while (++i < 80);
			int a0 = a, b0 = b, c0 = c, d0 = d, e0 = e;
			// rounds
			i = 0;
			do
			{
				int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 0x5a827999;
				e = d;
				d = c;
				c = b << 30 | b >>> 2;
				b = a;
				a = t;
			}
			while (++i < 20);
			do
			{
				int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 0x6ed9eba1;
				e = d;
				d = c;
				c = b << 30 | b >>> 2;
				b = a;
				a = t;
			}
			while (++i < 40);
			do
			{
				int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 0x70e44324;
				e = d;
				d = c;
				c = b << 30 | b >>> 2;
				b = a;
				a = t;
			}
			while (++i < 60);
			do
			{
				int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 0x359d3e2a;
				e = d;
				d = c;
				c = b << 30 | b >>> 2;
				b = a;
				a = t;
			}
			while (++i < 80);
			a += a0;
			b += b0;
			c += c0;
			d += d0;
			e += e0;
		}
		Util.msbf(a, to, pos, 4);
		Util.msbf(b, to, pos + 4, 4);
		Util.msbf(c, to, pos + 8, 4);
		Util.msbf(d, to, pos + 12, 4);
		Util.msbf(e, to, pos + 16, 4);
	}

	// MD5

	// MD5 rotation helpers

	private static int FF(int a, int b, int c, int d, int x, int s, int ac)
	{
		return(((a += ((b & c) | (~b & d)) + x + ac) << s | (a >>> (32 - s))) + b); 
	}

	private static int GG(int a, int b, int c, int d, int x, int s, int ac)
	{
		return(((a += ((b & d) | (c & ~d)) + x + ac) << s | (a >>> (32 - s))) + b); 
	}

	private static int HH(int a, int b, int c, int d, int x, int s, int ac)
	{
		return(((a += (b ^ c ^ d) + x + ac) << s | (a >>> (32 - s))) + b); 
	}

	private static int II(int a, int b, int c, int d, int x, int s, int ac)
	{
		return(((a += (c ^ (b | ~d)) + x + ac) << s | (a >>> (32 - s))) + b); 
	}

	/**
	* MD5 of len bytes of data from off, written as 16 bytes to to at pos
	* @param state when not null, state[5] is added to the length used in the padding
	*/
	public static void md5(int[] state, byte[] data, int off, int len, byte[] to, int pos)
	{
		// for MD5 calculation
		int a = 0x67452301;
		int b = 0xefcdab89;
		int c = 0x98badcfe;
		int d = 0x10325476;
		// block words
		int[] W = new int[16];
		// data words not yet read
		int l0 = len / 4;
		// Repeat until the length has been appended
		boolean scanned = false;
		// set once the end marker has been appended
		boolean appended = false;
		// 16-words chunks
		while (!scanned)
		{
			int i = 0;
			for (; i < 16 && l0 > 0; i++)
			{
				W[i] = lsbf(data, off);
				l0--;
				off += 4;
			}
			// end of data: padding
			if (i < 16)
			{
				if (to == null)
					break;
				if (! appended)
				{
					// word-padding
					W[i++] = ((len % 4) != 0)
						// remaining bytes followed by the end marker
						? lsbf(data, off, len % 4) | 0x80 << (len % 4) * 8
						// end-marker
						: 0x80;
					// no room for the length: finish this block with zeros
					if (i == 15)
						W[15] = 0;
					appended = true;
				}
				if (i <= 14)
				{
					// bit-padding
					for (; i < 14; i++)
						W[i] = 0;
					// data length in bits
					if (state != null)
						len += state[5];
					W[14] = len << 3;
					W[15] = len >>> 29;
					scanned = true;
				}
			}
			int a0, b0, c0, d0;
			a = FF(a0 = a, b, c, d, W[0],   7, 0xd76aa478);
			d = FF(d0 = d, a, b, c, W[1],   12, 0xe8c7b756);
			c = FF(c0 = c, d, a, b, W[2],   17, 0x242070db);
			b = FF(b0 = b, c, d, a, W[3],   22, 0xc1bdceee);
			a = FF(a, b, c, d, W[4],   7, 0xf57c0faf);
			d = FF(d, a, b, c, W[5],   12, 0x4787c62a);
			c = FF(c, d, a, b, W[6],   17, 0xa8304613);
			b = FF(b, c, d, a, W[7],   22, 0xfd469501);
			a = FF(a, b, c, d, W[8],   7, 0x698098d8);
			d = FF(d, a, b, c, W[9],   12, 0x8b44f7af);
			c = FF(c, d, a, b, W[10], 17, 0xffff5bb1);
			b = FF(b, c, d, a, W[11], 22, 0x895cd7be);
			a = FF(a, b, c, d, W[12],  7, 0x6b901122);
			d = FF(d, a, b, c, W[13], 12, 0xfd987193);
			c = FF(c, d, a, b, W[14], 17, 0xa679438e);
			b = FF(b, c, d, a, W[15], 22, 0x49b40821);
			a = GG(a, b, c, d, W[1],   5, 0xf61e2562);
			d = GG(d, a, b, c, W[6],   9, 0xc040b340);
			c = GG(c, d, a, b, W[11], 14, 0x265e5a51);
			b = GG(b, c, d, a, W[0],  20, 0xe9b6c7aa);
			a = GG(a, b, c, d, W[5],   5, 0xd62f105d);
			d = GG(d, a, b, c, W[10],  9, 0x02441453);
			c = GG(c, d, a, b, W[15], 14, 0xd8a1e681);
			b = GG(b, c, d, a, W[4],  20, 0xe7d3fbc8);
			a = GG(a, b, c, d, W[9],   5, 0x21e1cde6);
			d = GG(d, a, b, c, W[14],  9, 0xc33707d6);
			c = GG(c, d, a, b, W[3],  14, 0xf4d50d87);
			b = GG(b, c, d, a, W[8],  20, 0x455a14ed);
			a = GG(a, b, c, d, W[13],  5, 0xa9e3e905);
			d = GG(d, a, b, c, W[2],   9, 0xfcefa3f8);
			c = GG(c, d, a, b, W[7],  14, 0x676f02d9);
			b = GG(b, c, d, a, W[12], 20, 0x8d2a4c8a);
			a = HH(a, b, c, d, W[5],   4, 0xfffa3942);
			d = HH(d, a, b, c, W[8],  11, 0x8771f681);
			c = HH(c, d, a, b, W[11], 16, 0x6d9d6122);
			b = HH(b, c, d, a, W[14], 23, 0xfde5380c);
			a = HH(a, b, c, d, W[1],   4, 0xa4beea44);
			d = HH(d, a, b, c, W[4],  11, 0x4bdecfa9);
			c = HH(c, d, a, b, W[7],  16, 0xf6bb4b60);
			b = HH(b, c, d, a, W[10], 23, 0xbebfbc70);
			a = HH(a, b, c, d, W[13],  4, 0x289b7ec6);
			d = HH(d, a, b, c, W[0],  11, 0xeaa127fa);
			c = HH(c, d, a, b, W[3],  16, 0xd4ef3085);
			b = HH(b, c, d, a, W[6],  23, 0x04881d05);
			a = HH(a, b, c, d, W[9],   4, 0xd9d4d039);
			d = HH(d, a, b, c, W[12], 11, 0xe6db99e5);
			c = HH(c, d, a, b, W[15], 16, 0x1fa27cf8);
			b = HH(b, c, d, a, W[2],  23, 0xc4ac5665);
			a = II(a, b, c, d, W[0],   6, 0xf4292244);
			d = II(d, a, b, c, W[7],  10, 0x432aff97);
			c = II(c, d, a, b, W[14], 15, 0xab9423a7);
			b = II(b, c, d, a, W[5],  21, 0xfc93a039);
			a = II(a, b, c, d, W[12],  6, 0x655b59c3);
			d = II(d, a, b, c, W[3],  10, 0x8f0ccc92);
			c = II(c, d, a, b, W[10], 15, 0xffeff47d);
			b = II(b, c, d, a, W[1],  21, 0x85845dd1);
			a = II(a, b, c, d, W[8],   6, 0x6fa87e4f);
			d = II(d, a, b, c, W[15], 10, 0xfe2ce6e0);
			c = II(c, d, a, b, W[6],  15, 0xa3014314);
			b = II(b, c, d, a, W[13], 21, 0x4e0811a1);
			a = II(a, b, c, d, W[4],   6, 0xf7537e82);
			d = II(d, a, b, c, W[11], 10, 0xbd3af235);
			c = II(c, d, a, b, W[2],  15, 0x2ad7d2bb);
			b = II(b, c, d, a, W[9],  21, 0xeb86d391);
			a += a0;
			b += b0;
			c += c0;
			d += d0;
		}
		// write the digest
		lsbf(a, to, pos, 4);
		lsbf(b, to, pos + 4, 4);
		lsbf(c, to, pos + 8, 4);
		lsbf(d, to, pos + 12, 4);
	}

	// MD2

	public static void md2(byte[][] state, byte[] data, int off, int len, byte[] to, int pos)
	{
		byte[] X = Util.Pmd2;
		byte a = 0;
		if (to != null || len != 0)
		{
			// checksum
			byte[] Y = new byte[16];
			// digest buffer
			byte[] z = new byte[16 * 3];
			while (len > -3)
			{
				int i = 0;
				// the last checksum byte
				int t = Y[15];
				do
				{
					if (len > 0)
					{
						// new input byte
						a = data[off++];
						len--;
					}
					else
						if (len == 0)
						{
							// appended padding length
							a = (byte)(16 - i);
							len--;
						}
						else
						{
							// checksum block
							if (len == -2)
								a = Y[i];
						}
					byte b = z[i];
					z[16 + i] = a;
					z[2 * 16 + i] = (byte)(b ^ a);
					// update the checksum
					t = (Y[i] ^= X[(z[16 + i] ^ t) & 0xff]) & 0xff;
				}
				while (++i < 16);

				if (to == null)
					return;
				// step from the padded block to the checksum block and past it
				if (len < 0)
					len--;

				i = 0;
				t = 0;
				// substitution rounds
				do
				{
					int j = 0;
					do
						t = (z[j] ^= X[t]) & 0xff;
					while (++j < 48);
					t = t + i & 0xff;
				}
				while (++i < 18);
			}

			// return the digest
			for (int i = 0; i < 16; i++)
				to[pos++] = z[i];
		}
	}

	////// RC4 STREAM CIPHER (Arcfour) /////////

	/**
	* Arcfour key schedule; the two bytes after the permutation hold the stream indices
	*/
	static byte[] rc4Key(byte[] rawKey, int off, int len)
	{
		// permutation followed by the two stream indices
		byte[] sbox = new byte[258];

		// identity permutation
		int a;
		int b = a = 0;
		do
			sbox[a] = (byte)a;
		while (++a < 256);
		a = 0;
		do
		{	
			byte b0;
			// mix in the key
			b = (b + ((b0 = sbox[a]) + rawKey[off + a % len])) & 0xff;
			// swap
			sbox[a] = sbox[b];
			sbox[b] = b0;
		}
		while (++a < 256);
		return(sbox);
	}

	/**
	* Arcfour stream encryption
	*/
	static void rc4(byte[] key, byte[] data, int off, int len, byte[] to, int pos)
	{
		// stream indices
		int a = key[256] & 0xff;
		int b = key[257] & 0xff;
		// source end
		int end = off + len;
		// source and destination offsets are equal
		if (off == pos)
			for (; off < end; off++)
			{
				a = a + 1 & 0xff;
				byte a0;
				b = (b + (a0 = key[a])) & 0xff;
				byte b0 = key[b];
				byte c0 = data[off];
				// swap
				key[b] = a0;
				key[a] = b0;
				// XOR with the keystream
				to[off] = (byte)(c0 ^ key[(a0 + b0) & 0xff]);
			}
		// source and destination offsets differ
		else
			while (off < end)
			{
				a = a + 1 & 0xff;
				byte a0;
				b = (b + (a0 = key[a])) & 0xff;
				byte b0 = key[b];
				byte c0 = data[off++];
				// swap
				key[b] = a0;
				key[a] = b0;
				// XOR with the keystream
				to[pos++] = (byte)(c0 ^ key[(a0 + b0) & 0xff]);
			}
		// save the stream indices for the next call
		key[256] = (byte)a;
		key[257] = (byte)b;
	}

	////// RC2 BLOCK CIPHER /////////

	/** rotations of the four 16-bit words in an RC2 mixing round */
	private static final int[] RC2S = { 1, 2, 3, 5 };

	/**
	* RC2 key schedule: 64 16-bit words, the same for both directions; the effective key bits are 8 * len
	*/
	static int[] rc2Key(boolean encrypt, byte[] rawKey, int off, int len)
	{
		// expanded key bytes
		int[] l = new int[128];
		int i = 0;
		do
			l[i] = rawKey[off + i] & 0xff;
		while (++i < len);
		for (; i < 128; i++)
			l[i] = Prc2[(l[i - 1] + l[i - len]) & 0xff] & 0xff;
		// with 8 * len effective bits the mask keeps the whole byte
		l[128 - len] = Prc2[l[128 - len]] & 0xff;
		for (i = 127 - len; i >= 0; i--)
			l[i] = Prc2[l[i + 1] ^ l[i + len]] & 0xff;
		int[] k = new int[64];
		for (i = 0; i < 64; i++)
			k[i] = l[2 * i] | l[2 * i + 1] << 8;
		return(k);
	}

	/**
	* RC2 in CBC mode over len bytes (whole 8-byte blocks); iv is left holding the last ciphertext block
	*/
	static void rc2Cbc(boolean encrypt, int[] k, byte[] iv, byte[] data, int off, int len, byte[] to, int pos)
	{
		int[] r = new int[4];
		byte[] c = new byte[8];
		for (int end = off + len; off < end; off += 8, pos += 8)
		{
			System.arraycopy(data, off, c, 0, 8);
			int i = 0;
			// 16-bit words, least significant byte first
			do
				r[i] = lsbf(c, 2 * i, 2) ^ (encrypt ? lsbf(iv, 2 * i, 2) : 0);
			while (++i < 4);
			if (encrypt)
			{
				// 16 mixing rounds, mashing after the 5th and the 11th
				int j = 0;
				for (int round = 0; round < 16; round++)
				{
					for (i = 0; i < 4; i++)
					{
						r[i] = r[i] + k[j++] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3]) & 0xffff;
						r[i] = (r[i] << RC2S[i] | r[i] >>> 16 - RC2S[i]) & 0xffff;
					}
					if (round == 4 || round == 10)
						for (i = 0; i < 4; i++)
							r[i] = r[i] + k[r[(i + 3) & 3] & 63] & 0xffff;
				}
			}
			else
			{
				// the same rounds backwards
				int j = 63;
				for (int round = 15; round >= 0; round--)
				{
					if (round == 4 || round == 10)
						for (i = 3; i >= 0; i--)
							r[i] = r[i] - k[r[(i + 3) & 3] & 63] & 0xffff;
					for (i = 3; i >= 0; i--)
					{
						r[i] = (r[i] >>> RC2S[i] | r[i] << 16 - RC2S[i]) & 0xffff;
						r[i] = r[i] - k[j--] - (r[(i + 3) & 3] & r[(i + 2) & 3]) - (~r[(i + 3) & 3] & r[(i + 1) & 3]) & 0xffff;
					}
				}
			}
			for (i = 0; i < 4; i++)
			{
				if (! encrypt)
					r[i] ^= lsbf(iv, 2 * i, 2);
				lsbf(r[i], to, pos + 2 * i, 2);
			}
			// chain on the ciphertext
			System.arraycopy(encrypt ? to : c, encrypt ? pos : 0, iv, 0, 8);
		}
	}

	////// DES AND TRIPLE DES (EDE) BLOCK CIPHER /////////

	/** S-boxes, one hex digit an entry, four rows of 16 each */
	private static final String[] Sdes = {
		"E4D12FB83A6C59070F74E2D1A6CB953841E8D62BFC973A50FC8249175B3EA06D",
		"F18E6B34972DC05A3D47F28EC01A69B50E7BA4D158C6932FD8A13F42B67C05E9",
		"A09E63F51DC7B428D709346A285ECBF1D6498F30B12C5AE71AD069874FE3B52C",
		"7DE3069A1285BC4FD8B56F03472C1AE9A690CB7DF13E52843F06A1D8945BC72E",
		"2C417AB6853FD0E9EB2C47D150FA3986421BAD78F9C5630EB8C71E2D6F09A453",
		"C1AF92680D34E75BAF427C9561DE0B389EF528C3704A1DB6432C95FABE17608D",
		"4B2EF08D3C975A61D0B7491AE35C2F8614BDC37EAF6805926BD814A7950FE23C",
		"D2846FB1A93E50C71FD8A374C56B0E927B419CE206ADF35821E74A8DFC90356B",
	};

	/** P permutation, PC1 and PC2 key selections: bit numbers counted from 1 at the most significant bit */
	private static final byte[] Pdes = {
		16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
		2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };
	private static final byte[] PC1 = {
		57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
		10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
		63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
		14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };
	private static final byte[] PC2 = {
		14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
		23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
		41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
		44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };
	/** left rotations of the key halves per round */
	private static final byte[] SHdes = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };
	/** initial and final permutations */
	private static final byte[] IPdes = new byte[64], FPdes = new byte[64];
	/** S-boxes followed by P, by box and 6-bit input */
	private static final int[][] SPdes = new int[8][64];
	static
	{
		int i = 0;
		do
		{
			// rows start at 58, 60, 62, 64, 57, 59, 61, 63 and step down by 8
			IPdes[i] = (byte)((i < 32 ? 58 : 49) + 2 * (i / 8) - 8 * (i % 8));
			FPdes[IPdes[i] - 1] = (byte)(i + 1);
		}
		while (++i < 64);
		for (i = 0; i < 8 * 64; i++)
		{
			// the outer two bits pick the row, the inner four the column
			int v = i & 63;
			int s = Character.digit(Sdes[i / 64].charAt(v & 0x20 | (v & 1) << 4 | v >>> 1 & 15), 16);
			SPdes[i / 64][v] = (int)permute((long)s << 28 - 4 * (i / 64), 32, Pdes);
		}
	}

	/**
	* Selects the bits a table names from the n-bit value v
	*/
	private static long permute(long v, int n, byte[] table)
	{
		long r = 0;
		for (int i = 0; i < table.length; i++)
			r = r << 1 | v >>> n - table[i] & 1;
		return(r);
	}

	/**
	* DES key schedule for 8 key bytes, Triple DES (EDE) for 24: 16 rounds of eight 6-bit parts for each key,
	* in the order the given direction applies them
	*/
	static int[] desKey(boolean encrypt, byte[] rawKey, int off, int len)
	{
		int n = len / 8;
		int[] ks = new int[n * 128];
		for (int k = 0; k < n; k++)
		{
			// encryption runs E1 D2 E3, decryption D3 E2 D1
			boolean enc = encrypt ^ (k == 1);
			long cd = permute(msbf(rawKey, off + 8 * (encrypt ? k : n - 1 - k), 8), 64, PC1);
			for (int round = 0; round < 16; round++)
			{
				int s = SHdes[round];
				long c = cd >>> 28, d = cd & 0xfffffff;
				cd = ((c << s | c >>> 28 - s) & 0xfffffff) << 28 | (d << s | d >>> 28 - s) & 0xfffffff;
				long sub = permute(cd, 56, PC2);
				int at = k * 128 + (enc ? round : 15 - round) * 8;
				for (int i = 0; i < 8; i++)
					ks[at + i] = (int)(sub >>> 42 - 6 * i) & 63;
			}
		}
		return(ks);
	}

	/**
	* One block through every key of the schedule
	*/
	private static long des(int[] ks, long block)
	{
		block = permute(block, 64, IPdes);
		int l = (int)(block >>> 32);
		int r = (int)block;
		for (int i = 0; i < ks.length; i += 8)
		{
			int f = 0;
			for (int s = 0; s < 8; s++)
				// expansion: the six bits around each group of four
				f |= SPdes[s][(rl(r, 4 * s - 1) >>> 26) ^ ks[i + s]];
			// the last round of each key leaves the halves in place
			if ((i >> 3 & 15) == 15)
				l ^= f;
			else
			{
				f ^= l;
				l = r;
				r = f;
			}
		}
		return(permute((long)l << 32 | r & 0xffffffffL, 64, FPdes));
	}

	/**
	* DES or Triple DES in CBC mode over len bytes (whole 8-byte blocks); iv is left holding the last ciphertext block
	*/
	static void desCbc(boolean encrypt, int[] ks, byte[] iv, byte[] data, int off, int len, byte[] to, int pos)
	{
		long chain = msbf(iv, 0, 8);
		for (int end = off + len; off < end; off += 8, pos += 8)
		{
			long in = msbf(data, off, 8);
			long out = des(ks, encrypt ? in ^ chain : in);
			if (encrypt)
				chain = out;
			else
			{
				out ^= chain;
				chain = in;
			}
			msbf(out, to, pos, 8);
		}
		msbf(chain, iv, 0, 8);
	}

	///////// RSA ENCRYPTION /////////////

	/**
	* RSA with optional PKCS#1 padding
	* @param encrypt pad the data before the operation, otherwise strip the padding after it
	* @param pad the block type, 0 for none; with 3 the result keeps the modulus length
	* @return the result, or null when the padding doesn't match
	*/
	static byte[] rsaCrypt(boolean encrypt, int pad, BigInteger[] key, byte[] data, int off, int len)
	{
		// key components
		BigInteger[] x = new BigInteger[key.length];
		int i;
		int m;
		if (x.length == 8)
		{
			i = 3;
			m = x.length;
			if (pad == 3)
				x[0] = key[0];
		}
		else
		{
			i = 0;
			m = 2;
		}
		do
			x[i] = key[i];
		while (++i < m);
		m = i == 2
			// classic key
			? x[0].bitLength()
			// CRT key
			: x[3].bitLength() + x[4].bitLength();
		int m0 = (m + 7) / 8;
		// fill block with source data, right-aligned
		byte[] b = new byte[m0 + 1];
		System.arraycopy(data, off, b, m0 + 1 - len, len);
		// RSA padding
		if (encrypt && pad != 0)
		{
			int i0 = m0 - len - 3;
			Random p0 = null;
			b[2] = (byte)pad;
			if (pad == 2)
				// random nonzero padding bytes
				p0 = new SecureRandom();
			byte p = (byte)0xff;
			i = 3;
			while (i0-- > 0)
			{
				if (pad == 2)
				{
					while ((p = (byte)p0.nextInt()) == 0);
				}
				b[i++] = p;
			}
		}
		// RSA en-/decryption
		BigInteger a = new BigInteger(b);
		if (x.length > 3)
		{
			// CRT
			BigInteger q1 = a.remainder(x[3]).modPow(x[5], x[3]);
			BigInteger q2 = a.remainder(x[4]).modPow(x[6], x[4]);
			a = q1.add(x[3]).subtract(q2).multiply(x[7]).mod(x[3]).multiply(x[4]).add(q2);
		}
		else
			// Classic
			a = a.modPow(x[1], x[0]);
		b = a.toByteArray();
		// destination offset
		int o = 0;
		if (encrypt || pad == 3)
		{
			// fit the result to the modulus length
			m = m0;
			if ((i = b.length - m0) == 0)
				return(b);
			if (i < 0)
			{
				o = -i;
				i = 0;
			}
		}
		else
		{
			if (pad == 0)
				// skip a leading sign byte
				m = b.length - (i = (b[0] == 0 && b.length > 1) ? 1 : 0);
			else
			{
				// check the block type
				if (b[0] != pad)
					return(null);
				// skip the padding up to the next 0
				for (i = 1; i < b.length && b[i++] != 0;);
				// treat the rest as clean data
				m = b.length - i;
				if (m == 0)
					return(null);
			}
		}
		byte[] b1 = new byte[m];
		System.arraycopy(b, i, b1, o, m - o);
		return(b1);
	}

	/**
	* RSA key generation
	* @param size the key length in bytes
	* @param crt return the CRT components instead of the private exponent
	* @param len64 use the public exponent 65537 instead of 3
	* @return n, d (null with crt), e and with crt also p, q, d mod (p-1), d mod (q-1), q^-1 mod p
	*/
	static BigInteger[] generateRsaKey(int size, boolean crt, boolean len64)
	{
		BigInteger e = BigInteger.valueOf(len64 ? (1L << 16) + 1 : 0x03);
		BigInteger l1 = BigInteger.valueOf(1);
		size /= 2;
		byte[] source = new byte[size + 1];
		BigInteger p = null;
		for(;;)
		{
			BigInteger q = null;
			for (;;)
			{
				// generate a size*8-bit random number
				if (q == null)
				{
					Util.random(source, 1, size);
					// top two bits set and made odd
					source[1] |= 0xc0;
					source[size] |= 1;
					q = new BigInteger(source);
				}
				else
				{
					q = q.add(BigInteger.valueOf(2));
					// start over when the candidate outgrows size*8 bits
					if (q.bitLength() > 8 * size)
					{
						q = null;
						continue;
					}
				}
				// try the next odd number unless prime with e coprime to q-1
				if (! q.isProbablePrime(32) || ! e.gcd(q.subtract(l1)).equals(l1))
					continue;
				if (p == null)
				{
					// 1st prime; the 2nd starts from a new random number
					p = q;
					break;
				}
				BigInteger n = p.multiply(q);
				// length-check for a 2*size*8-bit key
				if (n.bitLength() == 2 * size * 8)
				{
					BigInteger d = e.modInverse(p.subtract(l1).multiply(q.subtract(l1)));
					// test key
					if (p.modPow(e, n).modPow(d, n).equals(p))
					{
						BigInteger[] key = new BigInteger[crt ? 8 : 3];
						key[0] = n;
						key[1] = crt
							? null
							: d;
						key[2] = e;
						if (crt)
						{
							// swap the primes to make p > q
							if (p.compareTo(q) < 0)
							{
								BigInteger t = p;
								p = q;
								q = t;
							}
							key[3] = p;
							key[4] = q;
							key[5] = d.remainder(p.subtract(l1));
							key[6] = d.remainder(q.subtract(l1));
							key[7] = q.modInverse(p);
						}
						return(key);
					}
				}
				// start over with new primes
				p = null;
				break;
			}
		}
	}

	// TABLES

	/** 
	* Substitution table for md2, unpacked by getBits
	*/
	private static byte[] Pmd2 = new byte[256];
	/** 
	* Substitution table for rc2Key, unpacked by getBits
	*/
	private static byte[] Prc2 = new byte[256];
	static
	{
		String p =
			"\024KH<M\0130|\000O&e%\007Yp\003\004l*8\027g@c\\qIDLWY^\023\020,"
			+ "Pz6W\036?:N\000YNB7F\021!?\024%>'1\032mT{<IP>~Xul_n=*-\007LD+2"
			+ "\003OrL\020B\022\013\021\027d\030\003};\032-$\006\"9T}Lso~y8\017"
			+ "~\031\030,i\012-W#W/$E*bZUF'n\007\015\024ZH}[\035_F_\0128t\002<("
			+ "YkA2d8ad\0102o\036es\0135\000\020m@%VkV\013OX8F0Z&D\003x\036U#hd"
			+ "=jF^:aW\037\034uk\013j\023\013\0120k:\012(B\002:=~7hA@S*&VpoH605"
			+ "?Q\023B{\004\003\027[\012)q\010Jb|6\037![ieu?cX\000:9y;vps\0311P"
			+ "r)Nw\027cVu%BF\024\"Bi\017vGc-\\f\0323OD01 ";
		String q =
			"l^\037\034 g;5vJ\035\037ke\025 l'8gq^\006+;\024qf\0221I\010\"\""
			+ "\177:\020^4Yzav4xMBE6c!\030\013te=GP\03585]v\013x%$\022\022qVNA"
			+ "\025\032f,O\034`Y\007\01656\000)'F<;A\023W\024\037\035o\\M\012"
			+ "\010{T\030(gK1\031_?\0076HfH\035.'y\0073;dQ\006\003|\0048\1774C^"
			+ ">sAX=)?\020f\0175a\016G+=\000);^x%)e,\032S-\"TX5R8VBTKQ\027\037h"
			+ "\027@AE\023YBp\020-`zG\027L\022$5u\005\007hp\034f/CT\024G8Z\036_"
			+ "@\021Y6%*ef\022jwu\030qbR*p\027>)\010\031mKV'&\000s3|\031u Xc"
			+ "\013\000'uG\012\023)\006N\006A],g\177X.i\000b~s1fKX_\036m\017eRg"
			+ "\016pU\030@h\177\037x\032h";

		int i = 0;
		do
		{
			Pmd2[i] = Util.getBits(p, i * 8, 8);
			Prc2[i] = Util.getBits(q, i * 8, 8);
		}
		while (++i < 256);
	}

	/**
	* Reads len bits from bit position pos of a string holding 7 bits per character
	*/
	static byte getBits(String s, int pos, int len)
	{
		int i;
		byte a = (byte)s.charAt(i = pos / 7);
		int j;
		a &= 0x7f >>> (j = pos % 7);
		if ((j = len - (7 - j)) > 0)
			a = (byte)((a << j) | ((byte)s.charAt(i + 1) >>> (7 - j)));
		else
			if (j < 0)
				a = (byte)(a >>> -j);
		return(a);
	}
}
