package com.obvator.iast.boot.sensor.readonce;

import com.obvator.iast.boot.sensor.util.ObvatorCoreSensorUtil;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.xml.sax.InputSource;

/**
 * Peeks at the head of a read-once source and returns a wrapper in its place. The caller must read
 * from the returned source afterwards, because the peeked data sits in the wrapper's buffer.
 */
public class ReadOnceInputSourceHandler {

	/**
	 * The mark limit exceeds the 100 units peeked, so reset stays valid after the read.
	 */
	private static final int READ_LIMIT = 150;
	private static final int INSPECTABLE_SIZE = 100;

	/**
	 * Clones and inspects the input stream.
	 * 
	 * @param inputStream The input stream to be read once
	 * @return The response encapsulating cloned input stream and flag indicating
	 *         whether or not a content injection was detected
	 */
	public static ReadOnceInputSourceInspectionResponse<InputStream> inspectInputStream(final InputStream inputStream) {
		final ReadOnceInputSourceInspectionResponse<InputStream> result = new ReadOnceInputSourceInspectionResponse<>();
		final BufferedInputStream bis = new BufferedInputStream(inputStream);
		final byte[] buffer = new byte[INSPECTABLE_SIZE];

		// The wrapper is stored before inspection, so a caller gets a usable source even if the
		// peek fails.
		result.setReadOnceSource(bis);

		try {

			if (bis.markSupported()) {
				bis.mark(READ_LIMIT);
				// peek at the head of the stream, then rewind so the caller still reads it all
				bis.read(buffer, 0, INSPECTABLE_SIZE);
				bis.reset();
				processReadOnceSource(buffer, result);
			} else {
				result.setContentInjected(false);
			}

		} catch (final Exception ex) {
			// On failure, the flag keeps its default of false.
			ObvatorLogger.debug("An Error occured while cloning the stream %s", ex.getMessage());
		}

		return result;
	}

	/**
	 * Clones and inspects the reader.
	 * 
	 * @param reader The reader to be read once
	 * @return The response encapsulating cloned reader and flag indicating whether
	 *         or not a content injection was detected
	 */
	public static ReadOnceInputSourceInspectionResponse<Reader> inspectReader(final Reader reader) {
		final ReadOnceInputSourceInspectionResponse<Reader> result = new ReadOnceInputSourceInspectionResponse<>();
		final BufferedReader markableReader = new BufferedReader(reader);
		final char[] buffer = new char[INSPECTABLE_SIZE];

		result.setReadOnceSource(markableReader);

		try {

			if (markableReader.markSupported()) {
				markableReader.mark(READ_LIMIT);
				// peek at the head of the reader, then rewind so the caller still reads it all
				markableReader.read(buffer, 0, INSPECTABLE_SIZE);
				markableReader.reset();
				final CharBuffer charBuffer = CharBuffer.wrap(buffer);
				// The chars are re-encoded as UTF-8 so readers and streams share one byte-based
				// check. Slots the read did not fill remain NUL chars.
				final ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
				processReadOnceSource(byteBuffer.array(), result);
			} else {
				//Unpossible
				result.setContentInjected(false);
			}

		} catch (final Exception ex) {
			ObvatorLogger.debug("An Error occured while cloning the reader %s", ex.getMessage());
		}

		return result;
	}

	/**
	 * Clones and inspects the input source.
	 * 
	 * @param inputSource The input source to be read once
	 * @return The response encapsulating cloned input source and flag indicating
	 *         whether or not a content injection was detected
	 */
	public static ReadOnceInputSourceInspectionResponse<InputSource> inspectInputSource(
			final InputSource inputSource) {
		final ReadOnceInputSourceInspectionResponse<InputSource> inputSourceResult = new ReadOnceInputSourceInspectionResponse<>();
		// Only the cloned source receives the wrapped streams and is returned. Both copy the
		// encoding, public id and system id.
		final InputSource clonedInputSource = new InputSource();
		final InputSource inspectableInputSource = new InputSource();
		clonedInputSource.setEncoding(inputSource.getEncoding());
		inspectableInputSource.setEncoding(inputSource.getEncoding());
		clonedInputSource.setPublicId(inputSource.getPublicId());
		inspectableInputSource.setPublicId(inputSource.getPublicId());
		clonedInputSource.setSystemId(inputSource.getSystemId());
		inspectableInputSource.setSystemId(inputSource.getSystemId());

		if (inputSource.getByteStream() != null) {
			final ReadOnceInputSourceInspectionResponse<InputStream> isResult = inspectInputStream(
					inputSource.getByteStream());
			inputSourceResult.setContentInjected(isResult.isContentInjected());
			clonedInputSource.setByteStream(isResult.getReadOnceSource());
		}
		if (inputSource.getCharacterStream() != null) {
			final ReadOnceInputSourceInspectionResponse<Reader> readerResult = inspectReader(
					inputSource.getCharacterStream());
			// The flag stays set if either the byte stream or the character stream reports
			// injection.
			inputSourceResult
					.setContentInjected(inputSourceResult.isContentInjected() || readerResult.isContentInjected());
			clonedInputSource.setCharacterStream(readerResult.getReadOnceSource());
		}
		// With no streams present, the system id is opened only for inspection and closed
		// afterwards. The returned source keeps the system id, so it is opened again later.
		if (inputSource.getByteStream() == null && inputSource.getCharacterStream() == null
				&& inputSource.getSystemId() != null) {
			try {
				String url = inputSource.getSystemId();
				// a Windows drive path such as C:\... is turned into a file URL
				final String processedUrl = url.length() > 1 && url.charAt(1) == ':' ? "file:///" + url : url;
				final URL location = new URL(processedUrl);
				final URLConnection connection = location.openConnection();
				try (InputStream systemIdStream = connection.getInputStream()) {
					final ReadOnceInputSourceInspectionResponse<?> systemIdResult = inspectInputStream(
							systemIdStream);
					inputSourceResult
							.setContentInjected(inputSourceResult.isContentInjected() || systemIdResult.isContentInjected());
				}
			} catch (final IOException e) {
				final String logMessage = "An error occured while inspecting input source for possible external source injection - %s";
				ObvatorLogger.debug(logMessage, e.getMessage());
			}
		}
		inputSourceResult.setReadOnceSource(clonedInputSource);
		return inputSourceResult;
	}

	private static void processReadOnceSource(final byte[] rawData,
			final ReadOnceInputSourceInspectionResponse<?> result) {
		// Decodes with the platform default charset before the text check.
		final String rawStringContent = new String(rawData);
		result.setContentInjected(ObvatorCoreSensorUtil.isContentInjected(rawStringContent));
	}
}
