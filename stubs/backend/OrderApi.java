package backend;

final class OrderApi {
	static void install(Backend b) {
	}
}
