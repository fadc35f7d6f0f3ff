package com.teltetix.iezvu.url.event.ezchannel;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.teltetix.iezvu.url.event.AppUrlEvent;

public class EZChannelUrlHandler extends AppUrlEvent {

	/**
	 * fromLabel compares labels exactly and case-sensitively. Any other text, including null,
	 * gives unknown, which handle ignores.
	 */
	public enum UrlAction {
		login("login"), add("add"), logout("logout"), unknown("unknown");

		private String label;

		UrlAction(String action) {
			label = action;
		}

		public static UrlAction fromLabel(String label) {
			for (UrlAction action : UrlAction.values()) {
				if (action.label.equals(label))
					return action;
			}
			return unknown;
		}
	}

	public EZChannelUrlHandler(String url) {
		super(url);
	}

	private UrlAction parseAction() {
		return UrlAction.fromLabel(getPath());
	}

	@Override
	public boolean handle(Activity activity) {
		boolean result = true;
		UrlAction action = parseAction();

		switch (action) {
			case add:
				EZChannelHelper addHelper = new EZChannelHelper(activity);
				Bundle bundle = new Bundle();
				// These keys must match the ones EZChannelHelper and its dialog read; the name key
				// supplies the toast text.
				bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.name", getQueryParameter("name"));
				bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.url", getQueryParameter("url"));
				bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.from", getQueryParameter("source_from"));
				bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.type", getQueryParameter("source_type"));
				// The image key is left out entirely when the parameter is empty.
				if (!getQueryParameter("image").isEmpty())
					bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.image", getQueryParameter("image"));

				addHelper.addEntry(bundle);
				break;
			case login:
				EZChannelNotifier notifier1 = new EZChannelNotifier();
				// The token is read from the full URL through android's Uri parser. The same value
				// is then sent in the online notice and saved.
				String token1 = Uri.parse(getUrl()).getQueryParameter("token");
				notifier1.notifyOnline(activity, token1);
				EZChannelLogin.saveToken(activity, token1);
				break;
			case logout:
				EZChannelNotifier notifier = new EZChannelNotifier();
				// The token is read before logout runs, so the offline notice carries the token
				// that was stored at that moment.
				notifier.notifyOffline(activity, EZChannelLogin.getToken(activity));
				EZChannelLogin login = new EZChannelLogin(activity, null);
				login.logout();
				break;
		}
		return result;
	}

	@Override
	protected String getScheme() {
		return "ezchannel://";
	}
}
