/*
 * Hosts the game in one activity. Its lifecycle, activity-result, saved-state and new-intent
 * callbacks pass to a FeaturePack made in onCreate, and permission results go to the Kernel
 * singleton instead. Start and resume call super before the pack, while stop, pause and destroy
 * let the pack act before super.
 */
package com.dravaren.featurepack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.sparkpromo.kernel.Kernel;

public class GameActivity extends Activity {
	private FeaturePack m_FeaturePack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created with the saved bundle, which is null on a first launch; every later callback
		// here uses this field.
		m_FeaturePack = new FeaturePack(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_FeaturePack.start();
	}

	@Override
	protected void onStop() {
		m_FeaturePack.stop();
		super.onStop();
	}

	@Override
	protected void onPause() {
		m_FeaturePack.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_FeaturePack.resume();
	}

	@Override
	protected void onDestroy() {
		m_FeaturePack.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		m_FeaturePack.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		m_FeaturePack.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		m_FeaturePack.onNewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Kernel.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
