package brinodex.security.sso.commons.model;

import org.restlet.data.MediaType;
import org.restlet.representation.ObjectRepresentation;

import brinodex.security.sso.commons.credentials.CredentialData;

/**
 * Sends a CredentialData serialized, in the given media type.
 */
public class CredentialDataRepresentation extends ObjectRepresentation<CredentialData> {

	public CredentialDataRepresentation(MediaType mediaType, CredentialData credentialData) {
		super(credentialData, mediaType);
	}
}
