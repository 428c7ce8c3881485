package elvolio.jaf.common;

/**
 * One value of a parameter set, a data set row or the settings; an absent value is null.
 */
public class CParam
{
	private final Object value;

	public CParam(Object value) {
		this.value = value;
	}

	public String asString(String dflt) {
		return value == null ? dflt : value.toString();
	}

	public int asInt(int dflt) {
		try {
			return value == null ? dflt : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public Object toObject() {
		return value;
	}
}
