/*
 * Wraps one org.json object and reads typed fields from it, returning null or false instead of
 * throwing when a key is absent or unreadable, and recording why in a last-error text. The object
 * comes from a constructor or from parsing a string in setValue; until one is set, every getter
 * reports the value as invalid. CLSJSONArray hands out instances of this class for its elements.
 */
package com.calrolia.communicator;

import com.calrolia.util.CLSRefPtr;

import org.json.JSONException;
import org.json.JSONObject;

class CLSJSONValue {
    private JSONObject object = null;

    public CLSJSONValue()
    {
    }

    public CLSJSONValue(JSONObject object)
    {
        this.object = object;
    }

    public CLSJSONValue(String data)
    {
        setValue(data);
    }
	
	/**
	 * Holds only the most recent failure; a successful read does not clear it, so it may describe
	 * an earlier call.
	 */
	private String m_strLastErrorText;

    public final void setValue(String data)
    {
        // Replaces any earlier object; malformed input makes the JSONObject constructor throw
        // JSONException, which is not caught here.
        object = new JSONObject(data);
    }

    public String getStringValue(String name)
    {
        String result = null;
        if (object != null)
        {
            try
            {
                result = object.getString(name);
            }
            catch (JSONException ex)
            {
                m_strLastErrorText = "string value("+name+") not found";
            }
        }
        else
        {
            m_strLastErrorText = "JSON value is invalid";
        }
        return result;
    }

    /**
     * Accepts either a JSON boolean or a number, where any nonzero number counts as true, so 2
     * gives true and 0 gives false. On success it writes into value and returns true; otherwise
     * value is left unchanged.
     */
    boolean getBooleanValue(String name, CLSRefPtr<Boolean> value) {
        boolean result = false;
        if (object != null)
        {
            try
            {
		    	Object obj = object.get(name); 
	    		if (obj instanceof Boolean)
	    		{
	    			value.set(object.getBoolean(name));
	    		}
	    		else
	    		{
	    			value.set(object.getInt(name) != 0);
	    		}
                result = true;
            }
            catch (JSONException ex)
            {
                m_strLastErrorText = "boolean value("+name+") not found";
            }
        }
        else
        {
            m_strLastErrorText = "JSON value is invalid";
        }

        return result;
    }

    boolean getNumberValue(String name, CLSRefPtr<Integer> value) {
        boolean result = false;
        if (object != null)
        {
            try
            {
                value.set(object.getInt(name));

                result = true;
            }
            catch (JSONException ex)
            {
                m_strLastErrorText = "number value("+name+") not found";
            }
        }
        else
        {
            m_strLastErrorText = "JSON value is invalid";
        }

        return result;
    }

    /**
     * Returns null rather than an empty wrapper when the key is missing, so callers must check for
     * null.
     */
    public CLSJSONArray getArrayValue(String name)
    {        
        if (object != null)
        {
            try
            {
                return new CLSJSONArray(object.getJSONArray(name));
            }
            catch (JSONException ex)
            {
                m_strLastErrorText = "array value("+name+") not found";
                return null;
            }
        }
        else
        {
            m_strLastErrorText = "JSON value is invalid";
            return null;
        }
    }

	public String getLastErrorText() {
		return m_strLastErrorText;
	}
}
