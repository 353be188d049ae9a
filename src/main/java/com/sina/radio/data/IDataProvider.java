/*
 * Generic data operations, each chosen by an int token with variadic params; writes take a cookie
 * and return int.
 */
package com.sina.radio.data;

public interface IDataProvider<Params, Data, Result> {
    public int delete(int token, Data cookie, Params... params);

    public int insert(int token, Data cookie, Params... params);

    public Result query(int token, Params... params);

    public int update(int token, Data cookie, Params... params);
}
