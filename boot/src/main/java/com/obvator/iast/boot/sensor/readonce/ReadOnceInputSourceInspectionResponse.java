package com.obvator.iast.boot.sensor.readonce;

/**
 * Pairs the source a caller must read from with the injection flag. The setters are
 * package-private, so only the handler fills it.
 */
public class ReadOnceInputSourceInspectionResponse<T> {
	private T readOnceSource;
	private boolean contentInjected;

	/**
	 * @return the readOnceSource
	 */
	public T getReadOnceSource() {
		return readOnceSource;
	}

	/**
	 * @param copiedReadOnceSource the readOnceSource to set
	 */
	void setReadOnceSource(final T copiedReadOnceSource) {
		this.readOnceSource = copiedReadOnceSource;
	}

	/**
	 * @return the contentInjected
	 */
	public boolean isContentInjected() {
		return contentInjected;
	}

	/**
	 * @param contentInjected the contentInjected to set
	 */
	void setContentInjected(final boolean contentInjected) {
		this.contentInjected = contentInjected;
	}

}
