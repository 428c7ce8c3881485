package elvolio.jaf.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named request values: service settings such as _SERVICE_ID and the values a service binds.
 */
public class CParamSet
{
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void setParam(String name, String value) {
		params.put(name, value);
	}

	public void setParam(String name, int value) {
		params.put(name, String.valueOf(value));
	}

	public CParam getParam(String name) {
		return new CParam(params.get(name));
	}
}
