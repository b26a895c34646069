/*
 * Loads the backend's asset map, which links asset paths to URIs, and keeps it for other code to
 * look up through getAssetUri. initialize must run before any lookup, because assetUris stays null
 * until then. During initialize the map also sets the SoundCloud default artwork and locates the
 * English webapp language file. That file is cached in the "assets" directory and downloaded only
 * when missing. Its "var Lang = " object is parsed as JSON into the PlugDJ state map.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.backend.model.UriMapArrayModel;
import com.evnelix.plugdj.api.other.SoundCloudSearch;
import com.evnelix.plugdj.backend.endpoint.AssetEndpoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import xyz.pelvitro.dhttp.legacy.HTTPRequest;

/**
 * Handles loading of the plug.dj asset map and the webapp language file.
 *
 */
public class AssetManager2 extends ManagerInitializer {

	private AssetEndpoint assetEndpoint = BackendApi.INSTANCE.getClient().create(AssetEndpoint.class);
	private Map<String, URI> assetUris;

	public AssetManager2(PlugDJ plugDJ) {
		super(plugDJ);
	}

	@Override
	public void initialize(ExecutorService initPool) throws IOException {
		// The response body holds an array whose first element is the path-to-URI map.
		assetUris = ((UriMapArrayModel) assetEndpoint.getAssets().execute().getBody()).data[0];

		// SoundCloud search assets
		SoundCloudSearch.defaultArtwork = getAssetUri("images/soundcloud_thumbnail.png").toString();

		// Language stuff
		File langFile = getAssetFile(assetUris.get("js/lang/en.js").toString().split("js/lang/")[1]);
		// The cache file is named after the part of the URI following "js/lang/", so a new URI
		// gives a new name and triggers a fresh download.
		if (!langFile.exists()) {
			writeFile(langFile, HTTPRequest.create(assetUris.get("js/lang/en.js").toString(), HTTPRequest.Method.GET)
					.execute().getBody());
		}

		String fileContents = readFile(langFile);
		try {
			// If the marker is missing, index 1 is out of bounds, or a null from readFile fails
			// here; both are caught below, so initialization still completes.
			String var = fileContents.split(Pattern.quote("var Lang = "))[1];
			// readFile ends each line with "\n", so text ending "};" plus that newline becomes
			// "}".
			var = var.substring(0, var.length() - 2); // Remove stuff at end
			getPlugDJ().setStateMap(PlugDJ.gson.fromJson(var, HashMap.class));
		} catch (Exception e) {
			PlugDJ.logError("Failed to load webapp lang for badges!", e);
		}

		// Finish it
		setState(State.INITIALIZED);
	}

	@Override
	public Class<? extends ManagerInitializer>[] getDependencies() {
		// Declares no managers that must initialize first.
		return new Class[0];
	}

	public Map<String, URI> getAssetUris() {
		return assetUris;
	}

	public URI getAssetUri(String path) {
		return assetUris.get(path);
	}

	private void writeFile(File file, String data) {
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream os = new FileOutputStream(file);
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os))) {
				bw.write(data);
				bw.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Deletes a partly written file so the next start downloads it again.
			file.delete();
		}
	}

	private File getAssetsDirectory() {
		File rDir = getPlugDJ().getFile("assets");
		if (!rDir.exists()) {
			rDir.mkdirs();
		}
		return rDir;
	}

	private File getAssetFile(String path) {
		return new File(getAssetsDirectory(), path);
	}

	/**
	 * Rebuilds the text with "\n" after every line, including the last; returns null on any read
	 * failure.
	 */
	public String readFile(File file) {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			return sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
