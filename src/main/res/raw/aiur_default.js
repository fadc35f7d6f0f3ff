// AM_JAVASCRIPT_VERSION: "1.0.0";
/* The video detector: a video that starts playing on the page is paused there and offered to the app
   (onplay); the app asks back for it (getMedia) and plays the answer on the receiver. AM_INTERNAL_SERVER_URL
   is the app's relay server, which fetches relative media addresses for the receiver. */
window.EzVideoDetector = {
    videos: [],
    mediaOf: function (video) {
        var src = video.currentSrc || video.src;
        if (!src) {
            var source = video.querySelector('source[src]');
            src = source ? source.src : '';
        }
        return { url: src, title: document.title, image: video.poster || '', page: location.href };
    },
    start: function () {
        var detector = this;
        EzApp.on('getMedia', function (data, answer) {
            var video = detector.videos[data && data.index ? data.index : 0];
            answer({ start_index: 0, playlist: video ? [detector.mediaOf(video)] : [] });
        });
        var watch = function (video) {
            if (detector.videos.indexOf(video) >= 0) { return; }
            detector.videos.push(video);
            video.addEventListener('play', function () {
                video.pause();
                EzApp.call('onplay', { index: detector.videos.indexOf(video), url: detector.mediaOf(video).url });
            });
        };
        document.querySelectorAll('video').forEach(watch);
        new MutationObserver(function () { document.querySelectorAll('video').forEach(watch); })
            .observe(document.documentElement, { childList: true, subtree: true });
    }
};
