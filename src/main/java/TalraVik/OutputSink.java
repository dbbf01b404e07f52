package TalraVik;

import java.io.IOException;

/**
 * Where written bytes go.
 */
interface OutputSink {
	void write(byte[] b, int off, int len) throws IOException;

	void flush() throws IOException;
}
