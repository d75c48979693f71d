package brinodex.security.sso.commons.credentials;

import java.io.Serializable;

/**
 * A named credential value stored on an SSO session. Its name is the data
 * source it is meant for.
 */
public class CredentialData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dataSource;
	private Serializable value;

	public CredentialData(String dataSource, Serializable value) {
		this.dataSource = dataSource;
		this.value = value;
	}

	public String getDataSource() {
		return dataSource;
	}

	public Serializable getValue() {
		return value;
	}
}
