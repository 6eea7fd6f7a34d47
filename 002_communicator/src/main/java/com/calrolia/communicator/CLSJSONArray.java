package com.calrolia.communicator;

import org.json.JSONArray;

/**
 * Wrapper around a JSON array whose items are JSON objects
 */
class CLSJSONArray {

    private JSONArray array = null;

    /**
     * A null array is allowed and behaves as an empty one.
     */
    public CLSJSONArray(JSONArray array)
    {
        this.array = array;
    }

    public int Size()
    {
        return (array == null) ? 0 : array.length();
    }

    public CLSJSONValue GetAt(int index)
    {
        // Each call wraps the item in a new CLSJSONValue.
        return (array == null) ? null : new CLSJSONValue(array.getJSONObject(index));
    }

}
