package backend;

final class FeedApi {
	static void install(Backend b) {
	}
}
