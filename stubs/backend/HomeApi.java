package backend;

final class HomeApi {
	static void install(Backend b) {
	}
}
