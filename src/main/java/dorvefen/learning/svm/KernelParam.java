package dorvefen.learning.svm;

/**
 * A named kernel parameter given to the SVM tools, such as "-d" with the value "2".
 */
public class KernelParam {
	private String name;
	private String value;

	/**
	 * Name and value are kept exactly as given.
	 */
	public KernelParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
