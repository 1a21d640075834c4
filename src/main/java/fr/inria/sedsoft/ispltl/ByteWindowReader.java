/*
 * Serves bytes one at a time from an absolute position over a byte array, a file read window by
 * window, or a stream appended into a growing buffer. The buffer holds bytes windowStart through
 * windowStart + filled - 1, cursor indexes into it, and length is the total known size. read and
 * peek advance or inspect through that window, seek moves or reloads it, and fill appends stream
 * data and extends length.
 */
package fr.inria.sedsoft.ispltl;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/*
 * Reads bytes through a window over a buffer, a file or a stream
 */

class ByteWindowReader {
	private RandomAccessFile file;
	private byte[] buffer;
	private int windowStart;
	private int length;
	private int filled;
	private int cursor;
	private InputStream input;

	public ByteWindowReader(final byte[] buffer) {
		this.buffer = buffer;
		windowStart = cursor = 0;
		filled = buffer.length;
		length = buffer.length;
	}

	/**
	 * Takes over the file handle and clears it in the source reader, so only the new reader closes
	 * it when finalized.
	 */
	protected ByteWindowReader(final ByteWindowReader reader) {
		buffer = reader.buffer;
		windowStart = reader.windowStart;
		filled = reader.filled;
		length = reader.length;
		cursor = reader.cursor;
		file = reader.file;
		input = reader.input;
		reader.file = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (file != null) {
			try {
				file.close();
				file = null;
			} catch (final IOException e) {
				throw new ParseError(e.getMessage());
			}
		}
	}

	/**
	 * Returns the next byte as 0 to 255, or 65536, which is above any byte value, once no more
	 * data can be had.
	 */
	public int read() {
		if (cursor < filled) {
			return buffer[cursor++] & 0xFF;
		} else {
			// Past the window but within length, seek reloads a file window starting at the
			// current position.
			if (position() < length) {
				seek(position());
				return buffer[cursor++] & 0xFF;
			} else if (input != null && fill() > 0) {
				return buffer[cursor++] & 0xFF;
			} else {
				return 65536;
			}
		}
	}

	/**
	 * Restores the position after reading, so repeated peeks give the same value and leave the
	 * reader unmoved.
	 */
	public final int peek() {
		final int position = position();
		final int data = read();
		seek(position);
		return data;
	}

	public final int position() {
		return cursor + windowStart;
	}

	public final void seek(final int nextPosition) {
		if (nextPosition >= length && input != null) {
			while (nextPosition >= length && fill() > 0) {
				;
			}
		}
		// A position equal to length is allowed and denotes the end; reads there return 65536.
		if (nextPosition < 0 || nextPosition > length) {
			throw new ParseError("buffer out of bounds access, position: " + nextPosition);
		} else if (nextPosition >= windowStart && nextPosition < windowStart + filled) {
			cursor = nextPosition - windowStart;
		} else if (file != null) {
			try {
				file.seek(nextPosition);
				filled = file.read(buffer);
				windowStart = nextPosition;
				cursor = 0;
			} catch (final IOException e) {
				throw new ParseError(e.getMessage());
			}
		} else {
			// Without a file, a position outside the window parks the cursor at the end, e.g. with
			// windowStart 0 and length 10, seek(10) sets cursor to 10.
			cursor = length - windowStart;
		}
	}

	private int fill() {
		// Doubles a full buffer, e.g. 8 filled bytes grow it to 16 and the stream is asked for up
		// to 8 more; a read of -1 or 0 makes fill return 0.
		int size = buffer.length - filled;
		if (size == 0) {
			final byte[] larger = new byte[filled << 1];
			System.arraycopy(buffer, 0, larger, 0, filled);
			buffer = larger;
			size = filled;
		}
		try {
			size = input.read(buffer, filled, size);
		} catch (final IOException e) {
			throw new ParseError(e.getMessage());
		}
		if (size > 0) {
			filled += size;
			length = filled;
			return size;
		} else {
			return 0;
		}
	}
}
