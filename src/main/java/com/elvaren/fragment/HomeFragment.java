/*
 * Builds the home screen: on the first call to onCreateView it wires the main menu button, runs
 * the first-open flow, binds the posts list to a shared HomeViewModel and asks it to load, hooks
 * the search field to the host's search screen, and loads or hides the banner ad. The inflated
 * view is cached, so this setup runs once per fragment instance. Menu choices go through
 * onMainMenuSelection to host actions, browser or mail intents, or the tutorial dialog. A purchase
 * re-runs the ad setup.
 */
package com.elvaren.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elvaren.R;
import com.elvaren.app.ShareApp;
import com.elvaren.util.Post;
import com.elvaren.util.Rater;
import com.elvaren.view.MainMenuDialog;
import com.elvaren.view.NewsDialog;
import com.elvaren.view.SimpleListener;
import com.elvaren.view.explorerecyclerview.ExploreRecyclerView;
import com.elvaren.view.storyview.EndMode;
import com.elvaren.view.storyview.OnActionListener;
import com.elvaren.view.storyview.StoryDialog;
import com.elvaren.view.storyview.adapter.TutorialAdapter;
import com.elvaren.viewmodel.HomeViewModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HomeFragment extends ShareFragment {

	public static final String STORY_TUTORIAL_COPYRIGHT = "OnboardingCopyright";
	/**
	 * The started and finished names are logged as analytics events around the onboarding tutorial
	 * dialog.
	 */
	private static final String STORY_TUTORIAL_FINISHED = "OnboardingFinished";
	private static final String STORY_TUTORIAL_STARTED = "OnboardingStarted";

	private HomeViewModel viewModel;

	private AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Only the first call inflates and runs initControls. Later calls reuse the cached view
		// and detach it from its old parent so the new container can add it without an
		// already-has-parent error.
		if (view == null) {
			view = inflater.inflate(R.layout.home_fragment, container, false);
			initControls();
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		return view;
	}

	/**
	 * bindViewModel must run before loadData, because loadTop calls viewModel, which stays null
	 * until bindViewModel assigns it.
	 */
	private void initControls() {
		setupMainMenu();
		checkFirstOpen();
		bindViewModel();
		loadData();
		setupSearch();
		initAdView();
	}

	private void bindViewModel() {
		Log.d("Top flow", "Binding VM");
		ExploreRecyclerView recyclerView = view.findViewById(R.id.recyclerView);

		// The ViewModel and the observer are scoped to getMain() rather than to this fragment.
		// Each posts update replaces the list contents through setTop.
		viewModel = new ViewModelProvider(getMain()).get(HomeViewModel.class);
		viewModel.getPosts().observe(getMain(), new Observer<List<Post>>() {
			@Override
			public void onChanged(List<Post> posts) {
				Log.d("Top flow", "Observing posts: " + String.valueOf(posts.size()));
				recyclerView.setTop(posts);
			}
		});
	}

	private void loadData() {
		loadTop();
	}

	private void loadTop() {
		viewModel.loadTop(getMain());
	}

	private void setupMainMenu() {
		view.findViewById(R.id.mainMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Entries follow app-wide flags. Subscribe shows only when nothing is purchased
				// and billing is not blocked. Manage-subscription shows only for an active
				// subscription purchase. Privacy options show only when required and unpurchased.
				// Update shows when the configured latest version exceeds 122.
				new MainMenuDialog()
						.withSubscribe(!ShareApp.purchased && !ShareApp.billingBlocked)
						.withManageSubscription(ShareApp.purchased && ShareApp.activePurchaseIsSubscription)
						.withPrivacyOptions(ShareApp.isPrivacyOptionsRequired && !ShareApp.purchased)
						.withRate(true)
						.withNightMode(ShareApp.config.getDayNightMode())
						.withUpdate(ShareApp.config.getLatestAppVersion() > 122)
						.setSelectCallback(new MainMenuDialog.SelectCallback() {
							@Override
							public void onSelect(MainMenuDialog.SelectCallback.Selection selection) {
								onMainMenuSelection(selection);
							}
						})
						.show(getParentFragmentManager(), "Menu");
			}
		});
	}

	private void onMainMenuSelection(MainMenuDialog.SelectCallback.Selection selection) {
		switch (selection) {
			case SUBSCRIBE:
				// Billing is checked again when the entry is selected; while blocked, the purchase
				// flow is not opened and the blocked dialog is shown instead.
				if (ShareApp.billingBlocked) {
					getMain().showBillingBlockedDialog();
				} else {
					ShareApp.logEvent(getMain(), "BuyProHomeHeaderPress", new Bundle());
					getMain().openBuy();
				}
				break;
			case UPDATE:
				final String appPackageName = getMain().getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the store listing for this app's own package through a market: URI.
				intent.setData(Uri.parse("market://details?id=" + appPackageName));
				startActivity(intent);
				break;
			case PRIVACY:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/policy.html")));
				break;
			case CSAE_POLICY:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/csae-policy.html")));
				break;
			case CSAE_REPORT:
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:"));
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Children safety report");
				startActivity(sendIntent);
				break;
			case FEATURE:
				// Support emails load a text template from assets and fill its placeholder tokens
				// with localized strings. A template that fails to load gives an empty body.
				sendEmail("Feature request!", getEmailTemplate("feature_request_template.txt").replace("{write}", getString(R.string.mainmenu_support_write_here)));
				break;
			case TROUBLE:
				// The trouble report also embeds device brand, model, OS release, a fixed app
				// version string, whether billing is available and the run count, each by plain
				// string replacement of its token.
				sendEmail("Trouble with Reshare!", getEmailTemplate("trouble_template.txt")
						.replace("{describe}", getString(R.string.mainmenu_support_describe_problem))
						.replace("{describe_hint}", getString(R.string.mainmenu_support_info_hint))
						.replace("{brand}", Build.BRAND)
						.replace("{model}", Build.MODEL)
						.replace("{os}", Build.VERSION.RELEASE)
						.replace("{app}", "4.3.7")
						.replace("{billing}", String.valueOf(!ShareApp.billingBlocked))
						.replace("{runs}", String.valueOf(ShareApp.config.getRunCount()))
				);
				break;
			case TUTORIAL:
				// Replays only the tutorial pages and can be dismissed, unlike the first-open
				// dialog built in showStoryTutorial.
				new StoryDialog(getMain())
						.withAdapter(new TutorialAdapter(TutorialAdapter.TutorialMode.ONLY_TUTORIAL))
						.withEndMode(EndMode.BOUND)
						.setDismissable(true)
						.withLongCache(false)
						.show();
				break;
			case NIGHT_MODE_ON:
				getMain().changeDayNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				break;
			case NIGHT_MODE_OFF:
				getMain().changeDayNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				break;
			case NIGHT_MODE_SYSTEM:
				getMain().changeDayNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
				break;
			case MANAGE_SUBSCRIPTION:
				getMain().openManageSubscription();
				break;
			case PRIVACY_OPTIONS:
				getMain().showPrivacyOptionsForm();
				break;
		}
	}

	private void sendEmail(String subject, String text) {
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(Uri.parse("mailto:"));
		// The recipient list holds one empty address, so the recipient is left to the mail app.
		// The intent starts only when some activity resolves it; with no mail app, nothing
		// happens.
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		if (sendIntent.resolveActivity(getMain().getPackageManager()) != null) {
			startActivity(sendIntent);
		}
	}

	private String getEmailTemplate(String templateFileName) {
		String template = "";
		// Sizes the buffer from available() and fills it with one read, decoding with the platform
		// default charset. An IOException leaves the result as the empty string.
		try (InputStream in = getMain().getAssets().open(templateFileName)) {
			int size = in.available();
			byte[] buffer = new byte[size];
			in.read(buffer);
			template = new String(buffer);
		} catch (IOException ex) {
		}

		return template;
	}

	@Override
	public void onPurchase() {
		// Re-running initAdView makes the banner follow ShareApp.purchased: it is hidden when the
		// flag is set, and otherwise a new ad request is loaded.
		super.onPurchase();
		initAdView();
	}

	private void initAdView() {
		// onPurchase can arrive before onCreateView has inflated the view; in that case there is
		// no banner to update.
		if (view == null) return;
		adView = view.findViewById(R.id.homeAdView);

		if (ShareApp.purchased) {
			adView.setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Until the user has agreed, a non-dismissable tutorial is shown: the full one when the run
	 * count is 1, and only the legal pages otherwise. Once agreed, installs made before a fixed
	 * cutoff time see the news dialog once, remembered through setRebrandShown; every other
	 * install gets the rating prompt. Exceptions from the package lookup are swallowed and skip
	 * both.
	 */
	public void checkFirstOpen() {
		if (ShareApp.config.isUserAgreed()) {
			try {
				if (getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).firstInstallTime < 1766462400000L && !ShareApp.config.isRebrandShown()) {
					NewsDialog dialog = new NewsDialog(getContext());
					dialog.show();

					ShareApp.config.setRebrandShown(true);
				} else {
					Rater.rate(getContext());
				}
			} catch (Exception e) {
			}
		} else {
			if (ShareApp.config.getRunCount() == 1) {
				showStoryTutorial(TutorialAdapter.TutorialMode.FULL);
			} else {
				showStoryTutorial(TutorialAdapter.TutorialMode.ONLY_LEGAL);
			}
		}
	}

	/**
	 * The dialog cannot be dismissed, so its action is the only way out. That action records
	 * agreement, opens the purchase screen with a callback that initializes ads, and logs the
	 * finished event. The started event is logged right after show().
	 */
	private void showStoryTutorial(TutorialAdapter.TutorialMode tutorialMode) {
		new StoryDialog(getMain())
				.withAdapter(new TutorialAdapter(tutorialMode))
				.withEndMode(EndMode.BOUND)
				.setDismissable(false)
				.withLongCache(false)
				.withActions(new OnActionListener() {
					@Override
					public void onAction(int action) {
						ShareApp.config.setUserAgreed();
						getMain().openBuy(new SimpleListener() {
							@Override
							public void perform(Object... args) {
								getMain().initAds();
							}
						});
						ShareApp.logEvent(getMain(), STORY_TUTORIAL_FINISHED);
					}
				})
				.show();
		ShareApp.logEvent(getMain(), STORY_TUTORIAL_STARTED);
	}

	private void setupSearch() {
		View searchView = view.findViewById(R.id.searchView);
		// The search bar, not the tapped field, gets the transition name and is the view handed to
		// openSearch.
		ViewCompat.setTransitionName(searchView, "home_search_view");

		view.findViewById(R.id.searchField).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMain().openSearch(searchView, false);
			}
		});
	}

	@Override
	public void onResume() {
		// Nothing is refreshed on resume; data is requested only once, in initControls.
		super.onResume();
	}
}
