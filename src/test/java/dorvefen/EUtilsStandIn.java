package dorvefen;

import dorvefen.databases.ncbi.EFetchCGIService;

import java.io.File;

import ncbi.standin.EUtilsServer;

import org.junit.rules.ExternalResource;

/**
 * The E-utilities stand-in on a free localhost port, serving a PubmedArticleSet resource, with
 * the clients pointed at it for the duration of a test.
 */
public class EUtilsStandIn extends ExternalResource {
	private final String records;
	private EUtilsServer server;

	public EUtilsStandIn(String records) {
		this.records = records;
	}

	@Override
	protected void before() throws Throwable {
		// The resource is resolved relative to this class unless it starts with "/", and must be a
		// plain file, not inside a jar.
		server = new EUtilsServer(new File(getClass().getResource(records).toURI()));
		// Port 0 picks a free port; the clients read the returned base URL from the system
		// property.
		System.setProperty(EFetchCGIService.BASE_URL_KEY, server.start(0));
	}

	@Override
	protected void after() {
		server.stop();
		// Cleared so later tests don't reach a stopped server.
		System.clearProperty(EFetchCGIService.BASE_URL_KEY);
	}
}
