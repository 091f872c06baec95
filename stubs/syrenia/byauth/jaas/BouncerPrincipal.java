package syrenia.byauth.jaas;

import java.security.Principal;

/**
 * Stand-in for the syrenia.byauth.jaas library, which cannot be had: the signed-in bouncer user.
 * The cookie is taken as the real constructor takes it but not kept.
 */
public class BouncerPrincipal implements Principal {

    private final String userId;

    public BouncerPrincipal(String userId, String cookie) {
        this.userId = userId;
    }

    /** The user id. */
    @Override
    public String getName() {
        return userId;
    }
}
