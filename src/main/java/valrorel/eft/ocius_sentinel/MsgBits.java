package valrorel.eft.ocius_sentinel;

import java.util.BitSet;

/*
 * Class used by message processing to enable masking of message bits.
 * 
 */

public class MsgBits extends BitSet {

	public static final int BITS_32 = 32;

	public static final int BITS_16 = 16;

	public static final int BITS_8 = 8;

	/**
	 * MsgBits : Create a MessageBits object and initialise it's bits to those of
	 * the given long value.
	 * 
	 */

	public MsgBits(int nbits, long initialiser) {
		// Copies only the low nbits of initialiser; higher bits are dropped.
		super(nbits);

		for (int i = 0; i < nbits; i++) {
			if ((initialiser & (1L << i)) != 0) {
				set(i);
			}
		}
	}

	/**
	 * MessageBits this constructor will accept a String that contains the
	 * representation of the bits to enable, most significant bit first. Any
	 * character other than '0' enables the corresponding bit.
	 */
	public MsgBits(String initialiser) {

		super(initialiser.length());

		// The last character is bit 0, so "101" sets bits 0 and 2, giving the value 5.
		for (int i = 0; i < initialiser.length(); i++) {
			if ((initialiser.charAt(initialiser.length() - 1 - i)) != '0') {
				set(i);
			}
		}
	}

	/**
	 * MsgBits : Create a MessageBits object
	 */
	public MsgBits(int nbits) {
		super(nbits);
	}

	/**
	 * MessageBits : Create a MessageBits object
	 */
	public MsgBits() {
		super();
	}

	/**
	 * getValue : Return the long value of this bitset, but only use the given range
	 * of bits
	 */
	public long getValue(int first, int last) {
		// Bit first becomes bit 0 of the result; for the bits of 0xAB, getValue(4, 7) is 0xA.
		long value = 0;

		for (int i = first; i <= last; i++) {
			if (get(i)) {
				value |= (1L << (i - first));
			}
		}
		return (value);
	}

	/**
	 * getValue : Return the long value of this bitset
	 */
	public long getValue() {
		// With no bit set, length() is 0 and the range is empty, so the value is 0.
		return getValue(0, length() - 1);
	}

	public void setValue(int first, int last, MsgBits value) {
		for (int i = first, j = 0; i <= last; i++, j++) {
			// Bits of value past its length read as clear, so the whole target range is
			// overwritten.
			if (value.get(j)) {
				set(i);
			} else {
				clear(i);
			}
		}
	}

	public void setValue(int first, int last, long value) {
		int nBits = last - first + 1;

		setValue(first, last, new MsgBits(nBits, value));
	}

	/**
	 * toString : Convert the bitset into it's String representation. Each bit is
	 * represented by either a 1 or 0.
	 */

	public String toString() {
		StringBuffer sb = new StringBuffer(length() + 2);

		sb.append("{}");

		for (int i = 0; i < length(); i++) {
			if (get(i)) {
				// Inserting after '{' puts the highest bit leftmost, as in "5 {101}".
				sb.insert(1, '1');
			} else {
				sb.insert(1, '0');
			}
		}
		return (getValue() + " " + sb.toString());
	}
}
