// Stand-in for the LINE SDK's LineApiResponse: data on success, an error otherwise.
package com.linecorp.linesdk;

import java.util.NoSuchElementException;

public class LineApiResponse<R> {
    private final R responseData;
    private final LineApiError errorData;

    private LineApiResponse(R responseData, LineApiError errorData) {
        this.responseData = responseData;
        this.errorData = errorData;
    }

    public static <R> LineApiResponse<R> createAsSuccess(R data) {
        return new LineApiResponse<>(data, null);
    }

    public static <R> LineApiResponse<R> createAsError(LineApiError error) {
        return new LineApiResponse<>(null, error);
    }

    public boolean isSuccess() {
        return errorData == null;
    }

    /**
     * Null success data returns null here; the LINE SDK throws whenever the data is null.
     */
    public R getResponseData() {
        if (errorData != null) {
            throw new NoSuchElementException("response data is null: " + errorData);
        }
        return responseData;
    }
}
