package fr.inria.sedsoft.ispltl;

final class Utf8ByteSource extends ByteWindowReader {

	Utf8ByteSource(ByteWindowReader input) {
		super(input);
	}
	
	@Override
	public final int read() {
		int ret;
		// skip continuation bytes that do not start a sequence
		while ((ret = super.read()) >= 0x80 && (ret & 0xC0) != 0xC0 && ret != 65536) {}
		
		// The end marker 65536 is above 0x80, hence the explicit exclusions. Masks are tested F0,
		// E0, C0 because they overlap. For example, C3 A9 gives 3<<6 | 0x29 = 0xE9.
		if (ret >= 0x80 && ret != 65536) {
			if ((ret & 0xF0) == 0xF0) {
				// four-byte sequence
				ret = ((((ret & 7) << 6 | (super.read() & 0x3F)) << 6 | (super.read() & 0x3F)) << 6 | (super.read() & 0x3F));
				// U+10000 equals the end marker, so it is read as U+FFFD, which has no start state
				// like every other code point above U+FFFF.
				if (ret == 65536) {
					ret = 0xFFFD;
				}
			} else if ((ret & 0xE0) == 0xE0) {
				// three-byte sequence
				ret = (((ret & 15) << 6 | (super.read() & 0x3F)) << 6 | (super.read() & 0x3F));
			} else if ((ret & 0xC0) == 0xC0) {
				// two-byte sequence
				ret = (ret & 0x1F) << 6 | (super.read() & 0x3F);
			}
		}
		
		return ret;
	}

}
