/*
 * Shows storage usage as a pie chart and lets the user wipe the app's own cache directories.
 * onCreateView builds the chart from the usage percentages held in MainActivity: two slices when
 * no second storage share is reported, three otherwise. A tap on the chart or the clean button
 * goes through BroadcastProcess.runAction. Once its callback runs, the button spins, and when the
 * spin ends clearAllCache empties the internal and external cache dirs and a CleanFilesDialog
 * opens. The static counters freedBytes, deletedDirs and deletedFiles are zeroed by clearAllCache
 * and filled by deleteRecursive, so they describe the latest clean.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bth.media.batterydoctor.MainActivity;
import bth.media.batterydoctor.R;
import bth.media.batterydoctor.SystemMonitor;
import bth.media.batterydoctor.dialog.CleanFilesDialog;

import com.bth.studio.BroadcastProcess;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.io.File;
import java.util.ArrayList;

public class CacheCleanerFragment extends BaseFragment implements OnClickListener {
	private LinearLayout sdLayout;
	private TextView sumText;
	private ListView appList;
	private ImageView cleanButton;
	private AppListAdapter appAdapter = null;
	PieChart pieChart;
	/**
	 * Static, so these totals are shared by every instance of this fragment and outlive it.
	 * freedBytes is in bytes, summed from File.length() of each regular file visited.
	 */
	public static long freedBytes = 0;
	public static long deletedDirs = 0;
	public static long deletedFiles = 0;

	// this is the usage chart indicating the usage percentage when there is no sd card
	private void showSingleUsageChart(int intUsedPercent) {
		// Two slices, used and the rest up to 100: 65 gives 65 and 35. setUsePercentValues(true)
		// in onCreateView runs before this, so each slice shows its share of the sum, which here
		// equals the raw percent.
		ArrayList<PieEntry> yVals1 = new ArrayList<PieEntry>();
		yVals1.add(new PieEntry(intUsedPercent, ""));
		yVals1.add(new PieEntry(100 - intUsedPercent, ""));
		PieDataSet pieDataSet = new PieDataSet(yVals1, "");
		pieDataSet.setSliceSpace(0f);
		pieDataSet.setSelectionShift(5f);
		ArrayList<Integer> colors = new ArrayList<Integer>();
		// Colours are applied to the slices in entry order.
		colors.add(Color.parseColor("#005DDE"));
		colors.add(Color.parseColor("#000094"));
		pieDataSet.setColors(colors);
		PieData pieData = new PieData(pieDataSet);
		pieData.setValueFormatter(new PercentValueFormatter());
		pieData.setValueTextSize(11f);
		pieDataSet.setValueLinePart1OffsetPercentage(80f);
		pieDataSet.setValueLinePart1Length(0.2f);
		pieDataSet.setValueLinePart2Length(0.4f);
		pieData.setValueTextColor(Color.WHITE);
		pieChart.setData(pieData);
		pieChart.setEntryLabelColor(Color.WHITE);
		// Clears any slice highlight left from earlier data before invalidate() redraws the chart.
		pieChart.highlightValues(null);
		pieChart.invalidate();
	}

	// this is the usage chart indicating the usage percentage when there is sd card
	private void showDualUsageChart(int intUsedPercent, int intPercentSD) {
		// show usage percent
		ArrayList<PieEntry> yVals1 = new ArrayList<PieEntry>();
		yVals1.add(new PieEntry(intUsedPercent, ""));
		yVals1.add(new PieEntry(intPercentSD, ""));// used percent on sd card
		// The free share is what is left after both used shares: 50 internal and 20 on the card
		// leave 30.
		yVals1.add(new PieEntry(100 - intUsedPercent - intPercentSD, ""));// free percent
		PieDataSet pieDataSet = new PieDataSet(yVals1, "");
		pieDataSet.setSliceSpace(0f);
		pieDataSet.setSelectionShift(5f);
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(Color.parseColor("#00B2FF"));
		colors.add(Color.parseColor("#005DDE"));
		colors.add(Color.parseColor("#000094"));
		pieDataSet.setColors(colors);
		PieData pieData = new PieData(pieDataSet);
		pieData.setValueFormatter(new PercentValueFormatter());
		pieData.setValueTextSize(11f);
		pieDataSet.setValueLinePart1OffsetPercentage(80f);
		pieDataSet.setValueLinePart1Length(0.2f);
		pieDataSet.setValueLinePart2Length(0.4f);
		pieData.setValueTextColor(Color.WHITE);
		pieChart.setData(pieData);
		pieChart.setEntryLabelColor(Color.WHITE);
		pieChart.highlightValues(null);
		pieChart.invalidate();
	}

	/**
	 * Clears the given cache dir with everything in it; the app's other data stays. A null or
	 * missing dir does nothing.
	 */
	private final void clearCacheDir(File cacheDir) {
		if (cacheDir != null && cacheDir.exists()) {
			deleteRecursive(cacheDir);
		}
	}

	/**
	 * Depth-first: children are deleted before their parent, since File.delete() only removes an
	 * empty directory. The starting dir is deleted too, so a cleared cache dir is removed, not
	 * just emptied. When listFiles() returns null (unreadable dir or I/O error), the children are
	 * skipped but the dir is still counted.
	 */
	private final void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory()) {
				File[] listFiles = fileOrDirectory.listFiles();
				if (listFiles != null) {
					for (File child : listFiles) {
						this.deleteRecursive(child);
					}
				}
				// The counters move before delete() is called; its boolean result is only logged.
				++deletedDirs;
			} else {
				freedBytes += fileOrDirectory.length();
				++deletedFiles;
			}

			Log.d("del---------->", fileOrDirectory.delete() + "");
		}
	}

	@Override
	public void refreshInfo() {
		return;
	}

	/**
	 * The counters are zeroed first so they report only this run. Both cache dirs are then cleared
	 * in turn. getExternalCacheDir() returns null when shared storage is unavailable, and
	 * clearCacheDir ignores null. Needs the fragment attached, since both dirs come from
	 * getActivity().
	 */
	public final void clearAllCache() {
		freedBytes = 0;
		deletedDirs = 0;
		deletedFiles = 0;
		File internalCacheFileDir = getActivity().getCacheDir();
		this.clearCacheDir(internalCacheFileDir);

		File externalCacheFileDir = getActivity().getExternalCacheDir();
		this.clearCacheDir(externalCacheFileDir);
	}

	@Override
	public void onClick(View v) {
		// Both the chart and the clean button route here. The cleaning waits until
		// BroadcastProcess calls onAction.
		BroadcastProcess.runAction(getActivity(), new ActionCallback() {
			@Override
			public void onAction() {
				// The listener is attached right after startAnimation in the same call, so it is
				// in place when the animation later ends.
				final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotator2);
				cleanButton.startAnimation(animation);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Cleaning starts only once the spin finishes. The dialog is shown after
						// clearAllCache returns, so the static counters already hold this run's
						// totals when it opens.
						clearAllCache();
						new CleanFilesDialog().show(getFragmentManager(), "");
					}
				});
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment4_cleaner, container, false);
		pieChart = (PieChart) view.findViewById(R.id.chart);
		appList = (ListView) view.findViewById(R.id.lv_pro);
		appAdapter = new AppListAdapter(getActivity());
		pieChart.setUsePercentValues(true);
		pieChart.setOnClickListener(this);
		cleanButton = (ImageView) view.findViewById(R.id.im_clean);
		cleanButton.setOnClickListener(this);
		appList = (ListView) view.findViewById(R.id.lv_pro);
		// The list gets its adapter only when AppListAdapter.isAllChecked() returns true;
		// otherwise it stays empty, though the item click listener below is still attached.
		if (AppListAdapter.isAllChecked()) {
			appList.setAdapter(appAdapter);
		}
		appList.setOnTouchListener(null);
		appList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// position indexes straight into AppListAdapter.apps, so that array has to stay in the
				// same order as the adapter's rows.
				intent.setData(Uri.parse("package:" + AppListAdapter.apps[position].packageName));
				startActivity(intent);
			}
		});
		appList.setItemsCanFocus(false);
		sumText = (TextView) view.findViewById(R.id.tv_sum);
		sdLayout = (LinearLayout) view.findViewById(R.id.liner_sd);
		// configure pie chart

		pieChart.getDescription().setEnabled(false);
		pieChart.setExtraOffsets(5, 10, 5, 5);
		pieChart.setDragDecelerationFrictionCoef(0.95f);
		pieChart.setDrawHoleEnabled(false);
		pieChart.setHoleColor(Color.BLACK);
		pieChart.setTransparentCircleColor(Color.BLACK);
		pieChart.setTransparentCircleAlpha(110);
		pieChart.setHoleRadius(58f);
		pieChart.setTransparentCircleRadius(61f);
		pieChart.setDrawCenterText(true);
		// Rotation and tap highlighting are off so the chart stays still; a tap still reaches
		// onClick through the listener set above.
		pieChart.setRotationAngle(0);
		pieChart.setRotationEnabled(false);
		pieChart.setHighlightPerTapEnabled(false);
		// make a reveal animation
		pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
		// no need to show legend start
		pieChart.getLegend().setEnabled(false);
		// no need to show legend end
		// show usage chart start
		if (MainActivity.storageUsedPercent <= 0) {
			// A storageUsedPercent of zero or below means there is no second storage to show, so
			// the SD-card row is hidden along with its slice.
			showSingleUsageChart(MainActivity.internalUsedPercent);
			sdLayout.setVisibility(View.GONE);
		} else {
			showDualUsageChart(MainActivity.internalUsedPercent, MainActivity.storageUsedPercent);
			sdLayout.setVisibility(View.VISIBLE);

		}
		// show usage chart end
		sumText.setText(SystemUtils.formatSize(MainActivity.totalStorage, 1));
		// Called only for its side effect; the returned instance is not kept.
		SystemMonitor.getInstance(getActivity());
		// Fills the liner_ads container with a banner and preloads an interstitial, passing the
		// ids as plain string arguments.
		BroadcastProcess.loadBannerAd(getActivity(), view.findViewById(R.id.liner_ads), "YOUR_ADMOB_UNIT_ID_1",
				"YOUR_FACEBOOK_PLACEMENT_ID_1");
		BroadcastProcess.loadInterstitialAd(getActivity(), "YOUR_FACEBOOK_PLACEMENT_ID_2", "YOUR_ADMOB_UNIT_ID_2");
		return view;
	}

}
