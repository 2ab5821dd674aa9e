// TEMPORARY compile stand-in, replaced by the real scene.
final class CreditsScene extends GameCanvas {
    CreditsScene(boolean flag) { fromMenu = flag; setState(1007); loadStep = -2; }
    void onLeave(int step) {}
    void setState(int s) { state = s; }
    void handleInput() { if (state == 1007) handleLoadingKey(loadStep, 3); }
    void update() { if (state == 1007) { if (loadStep == 0) loadAssets(); if (loadStep == 100) state = 1000; else if (loadStep < 3) loadStep++; } }
    void render() { if (state == 1007) drawLoading(loadStep, 3, 0); }
    void startLevel() {}
    void retryLevel() {}
    void setLevel(int l) { level = l; }
}
