package au.com.mivonix.franchise.webservices.objects;

/**
 * The answer of AuthenticateUser; the member is null when the email and PIN do not match.
 */
public class AuthenticateUserResponse {
	private AppMember member;

	public AppMember getMember() {
		return member;
	}
}
