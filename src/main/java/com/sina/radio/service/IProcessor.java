/*
 * Contract for token-driven data processors: a generic query plus int-returning insert, update and
 * delete.
 */
package com.sina.radio.service;

import android.os.Bundle;

public interface IProcessor {
	public <T> T query(int token, Bundle args);

	public int insert(int token, Bundle args);

	public int update(int token, Bundle args);

	public int delete(int token, Bundle args);
}
