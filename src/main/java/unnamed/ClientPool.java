/*
 * Builds one shared set of ten OkHttpClient instances from ApiClient.createClient the first time
 * getInstance runs. Each nextClient call returns the client at the index ClickGuard.randomInt(0,
 * 9) gives.
 */
package unnamed;

import java.util.ArrayList;
import okhttp3.OkHttpClient;

public class ClientPool {

	private ArrayList<OkHttpClient> clients = new ArrayList<>();

	private ClientPool() {

		for(int i = 0; i < 10; i++) {
			clients.add(ApiClient.createClient());
		}
	}

	private static final class InstanceHolder {
		private static final ClientPool INSTANCE = new ClientPool();
	}

	public static ClientPool getInstance() {
		return InstanceHolder.INSTANCE;
	}


	public OkHttpClient nextClient() {
		int randomIndex = ClickGuard.randomInt(0, 9);
		return clients.get(randomIndex);
	}
}
