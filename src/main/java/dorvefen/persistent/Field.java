package dorvefen.persistent;

/**
 * A named document field (such as title, journal or abstract) with its description, stored as
 * a row of the field table (persistent/field_schema.sql).
 */
public class Field {
	protected String name;
	protected String description;

	public Field(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
