package backend;

final class VideoApi {
	static void install(Backend b) {
	}
}
