package backend;

final class InfoApi {
	static void install(Backend b) {
	}
}
