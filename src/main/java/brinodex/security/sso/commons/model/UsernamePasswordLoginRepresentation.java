/*
 * Wraps a login so its username and password travel serialized in the caller's media type.
 */
package brinodex.security.sso.commons.model;

import org.restlet.data.MediaType;
import org.restlet.representation.ObjectRepresentation;

import brinodex.security.sso.commons.credentials.UsernamePasswordLogin;

/**
 * Sends a UsernamePasswordLogin serialized, in the given media type.
 */
public class UsernamePasswordLoginRepresentation extends ObjectRepresentation<UsernamePasswordLogin> {

	public UsernamePasswordLoginRepresentation(MediaType mediaType, UsernamePasswordLogin login) {
		// Restlet's constructor takes the object before the media type.
		super(login, mediaType);
	}
}
