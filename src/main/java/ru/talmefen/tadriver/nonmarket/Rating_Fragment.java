/*
 * Shows a driver rating screen with two swipe-to-refresh lists: a per-factor breakdown with a
 * total score, and a paged history of point events. onCreateView builds the view tree once and
 * keeps it. onResume, or a pull on either list, goes through onServiceConnected or
 * updateRatingHistory, which clears the history and asks the service for page 0. The service's
 * reply reaches onRatingInfo as URL-encoded JSON payload and options. A page number below 1
 * rebuilds the breakdown and total, and each reply appends its history entries. Further history
 * pages are requested by the history adapter through the callback handed to it, and their replies
 * come back through the same onRatingInfo path.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rating_Fragment extends Fragment {
    static String STACK_NAME = "Rating";

    /**
     * The views and adapters below are assigned only in onCreateView. onRatingInfo,
     * onServiceConnected and updateRatingHistory dereference them without null checks, so they
     * must not run before the view has been created.
     */
    private SwipeRefreshLayout srRatingInfo;
    private SwipeRefreshLayout srRatingHistory;
    private RatingInfoAdapter ratingInfoAdapter;
    private RatingHistoryAdapter ratingHistoryAdapter;
    private TextView tvTotalRating;
    /**
     * Inflated once and kept for the fragment's lifetime, so a later onCreateView returns the same
     * tree with its adapters, loaded items and listeners instead of inflating a new one.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept tree skips all setup below, so listeners and adapters are never bound
        // twice.
        if(rootView!=null)
            return rootView;

        MainMaterialActivity activity = (MainMaterialActivity)getActivity();

        // With no host activity rootView is still null at this point, so null is returned and none
        // of the fields are assigned.
        if(activity==null)
            return rootView;

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.rating_fragment, container, false);

        DeactivatedViewPager viewPager = rootView.findViewById(R.id.vpRating);
        if(viewPager!=null) {
            RatingPagerAdapter ratingPagerAdapter = new RatingPagerAdapter(activity);
            viewPager.setAdapter(ratingPagerAdapter);
        }

        TabLayout tabLayout = rootView.findViewById(R.id.tlRating);
        if(tabLayout!=null) {
            // The tab strip takes its page titles and its selection from the pager's adapter.
            tabLayout.setupWithViewPager(viewPager);
        }

        RecyclerView rvRatingInfo = rootView.findViewById(R.id.rvRating);
        if(rvRatingInfo!=null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                                                                        RecyclerView.VERTICAL,
                                                                        false);
            rvRatingInfo.setLayoutManager(layoutManager);

            // The breakdown list is filled later, as a whole, by setNewItems in onRatingInfo.
            ratingInfoAdapter = new RatingInfoAdapter(activity, activity.selected_schema);
            rvRatingInfo.setAdapter(ratingInfoAdapter);
        }

        // Unlike the breakdown list, this one is not null-checked, so the layout must contain
        // rvRatingHistory for the calls below to succeed.
        RecyclerView rvRatingHistory = rootView.findViewById(R.id.rvRatingHistory);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL,
                false);
        rvRatingHistory.setLayoutManager(layoutManager);

        // The adapter calls this with a page number when it needs another page. The request goes
        // to the service and the history spinner runs until onRatingInfo stops it. srRatingHistory
        // is read when the callback runs, not now, so assigning it further down is enough.
        ratingHistoryAdapter = new RatingHistoryAdapter(activity, (pageN) -> {
            activity.talmefenService.getRatingHistory(pageN);
            srRatingHistory.setRefreshing(true);
        });
        rvRatingHistory.setAdapter(ratingHistoryAdapter);

        srRatingInfo = rootView.findViewById(R.id.srRatingInfo);
        if(rvRatingInfo!=null) {
            // A pull on the breakdown reloads everything from page 0 and blanks the total until
            // the new summary arrives. tvTotalRating is read when the listener fires, by which
            // time it has been assigned below.
            srRatingInfo.setOnRefreshListener(() ->
            {
                updateRatingHistory(activity);
                tvTotalRating.setText("---");
            });
        }

        srRatingHistory = rootView.findViewById(R.id.srRatingHistory);
        if(srRatingHistory!=null) {
            // A pull on the history also requests page 0, and that reply rebuilds the breakdown
            // and total as well as the history.
            srRatingHistory.setOnRefreshListener(() -> updateRatingHistory(activity));
        }

        tvTotalRating = rootView.findViewById(R.id.tvTotalRating);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        MainMaterialActivity activity = (MainMaterialActivity)getActivity();
        // Each resume requests fresh data, so returning to the screen reloads both lists. While
        // the service object is not yet set, nothing is requested here.
        if(activity!=null && activity.talmefenService!=null)
            onServiceConnected(activity);
    }

    /**
     * Handles one service reply. Both arguments are URL-encoded UTF-8 JSON texts. The payload
     * carries page, total_info and rating_points, and the options carry the rating settings. A
     * decoding or JSON error is printed and ends processing at that point, and anything already
     * updated stays as it is.
     */
    void onRatingInfo(String encodedPayload, String encodedOptions) {
        // The spinners are stopped before parsing, so they also stop when the parsing below fails.
        srRatingInfo.setRefreshing(false);
        srRatingHistory.setRefreshing(false);

        try {
            // URLDecoder turns '+' into spaces and %XX sequences into bytes, and the bytes are
            // read as UTF-8.
            String payload = URLDecoder.decode(encodedPayload, "UTF-8");
            String options = URLDecoder.decode(encodedOptions, "UTF-8");
            JSONObject jsonOptions = new JSONObject(options);

            JSONObject jsonFirstPayload = new JSONObject(payload);
            // getInt throws when page is missing, which sends control straight to the catch, so
            // nothing on screen changes apart from the stopped spinners.
            int page = jsonFirstPayload.getInt("page");
            // Only a page below 1 carries the summary. Later pages skip to the history list.
            if(page<1) {
                JSONObject ratingInfo = jsonFirstPayload.getJSONObject("total_info");

                // optInt yields 0 for a missing key, so each absent option below acts as 0, and
                // for most factors that hides the row.
                int numerator = jsonOptions.optInt("ratings_opts_number_system");
                // maxRating sums the ceilings of the factors and currentRating sums the points
                // shown in each row. Both feed the total at the end.
                int maxRating = 0;
                int currentRating = 0;

                ArrayList<RatingInfo> items = new ArrayList<>();

                int ratings_opts_intensity_add_points = jsonOptions.optInt("ratings_opts_intensity_add_points");
                int ratings_opts_intensity_take_points_ignore_orders_r1 = jsonOptions.optInt("ratings_opts_intensity_take_points_ignore_orders_r1");
                int ratings_opts_intensity_take_points_ignore_orders_r2 = jsonOptions.optInt("ratings_opts_intensity_take_points_ignore_orders_r2");
                int ratings_opts_intensity_max_points = jsonOptions.optInt("ratings_opts_intensity_max_points");
                // The intensity row appears when any of its three point options is nonzero. Each
                // nonzero option contributes one line to the row's text.
                if(ratings_opts_intensity_add_points!=0 || ratings_opts_intensity_take_points_ignore_orders_r1!=0 || ratings_opts_intensity_take_points_ignore_orders_r2!=0) {
                    StringBuilder formattedString = new StringBuilder();

                    if(ratings_opts_intensity_add_points!=0) {
                        int ratings_opts_intensity_add_orders_amount = jsonOptions.optInt("ratings_opts_intensity_add_orders_amount");
                        formattedString.append(getString(R.string.rating_factor_intensity_info_add, ratings_opts_intensity_add_points, ratings_opts_intensity_add_orders_amount));
                        formattedString.append("\n");
                    }

                    if(ratings_opts_intensity_take_points_ignore_orders_r1!=0) {
                        // The last argument, 1 or 2, is the rank put into the shared penalty
                        // template, so both penalty options use one string.
                        formattedString.append(getString(R.string.rating_factor_intensity_info_sub, ratings_opts_intensity_take_points_ignore_orders_r1, 1));
                        formattedString.append("\n");
                    }

                    if(ratings_opts_intensity_take_points_ignore_orders_r2!=0) {
                        formattedString.append(getString(R.string.rating_factor_intensity_info_sub, ratings_opts_intensity_take_points_ignore_orders_r2, 2));
                        formattedString.append("\n");
                    }

                    int ratings_opts_intensity_min_points = jsonOptions.optInt("ratings_opts_intensity_min_points");
                    int ratings_opts_intensity_points_lifetime_days = jsonOptions.optInt("ratings_opts_intensity_points_lifetime_days");

                    formattedString.append(getString(R.string.rating_factor_intensity_max, ratings_opts_intensity_max_points)).append("\n")
                                   .append(getString(R.string.rating_factor_intensity_min, ratings_opts_intensity_min_points)).append("\n")
                                   .append(getString(R.string.rating_factor_intensity_expire_time, ratings_opts_intensity_points_lifetime_days));

                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.maxValue = ratings_opts_intensity_max_points;
                    // The shown value is the sum of intensity_add and intensity_take, kept between
                    // the min and max options. For example, add 8 and take -3 give 5, and with min
                    // 0 and max 4 the row shows 4 and adds 4 to currentRating. The min check runs
                    // first, so if min were above max the max would win.
                    ratingInfoItem.currentValue = ratingInfo.optInt("intensity_add");
                    ratingInfoItem.currentValue += ratingInfo.optInt("intensity_take");
                    if(ratingInfoItem.currentValue<ratings_opts_intensity_min_points) {
                        ratingInfoItem.currentValue = ratings_opts_intensity_min_points;
                    }
                    if(ratingInfoItem.currentValue>ratings_opts_intensity_max_points) {
                        ratingInfoItem.currentValue=ratings_opts_intensity_max_points;
                    }
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.title = getString(R.string.rating_factor_intensity_title);
                    ratingInfoItem.info = formattedString.toString();

                    items.add(ratingInfoItem);
                }

                int ratings_opts_brand_car_add_points = jsonOptions.optInt("ratings_opts_brand_car_add_points");
                // The intensity ceiling counts toward maxRating even when the intensity row is
                // hidden.
                maxRating += ratings_opts_intensity_max_points;
                if(ratings_opts_brand_car_add_points!=0) {
                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.maxValue = ratings_opts_brand_car_add_points;
                    // Branding and license points are used exactly as sent, with no clamp to their
                    // option value.
                    ratingInfoItem.currentValue = ratingInfo.optInt("branded_car");
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.title = getString(R.string.rating_factor_branding_title);
                    ratingInfoItem.info = getString(R.string.rating_factor_branding_info, ratings_opts_brand_car_add_points);
                    items.add(ratingInfoItem);
                }
                // This runs outside the if, so it adds to maxRating only when the option is
                // nonzero, since a zero option adds nothing.
                maxRating += ratings_opts_brand_car_add_points;

                int ratings_opts_license_add_points = jsonOptions.optInt("ratings_opts_license_add_points");
                if(ratings_opts_license_add_points!=0) {
                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.maxValue = ratings_opts_license_add_points;
                    ratingInfoItem.currentValue = ratingInfo.optInt("licensed_car");
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.title = getString(R.string.rating_factor_license_title);
                    ratingInfoItem.info = getString(R.string.rating_factor_license_info, ratings_opts_license_add_points);
                    items.add(ratingInfoItem);
                }
                maxRating += ratings_opts_license_add_points;

                int ratings_opts_reviews_add_points = jsonOptions.optInt("ratings_opts_reviews_add_points");
                int ratings_opts_reviews_take_points = jsonOptions.optInt("ratings_opts_reviews_take_points");
                int ratings_opts_reviews_max_points  = jsonOptions.optInt("ratings_opts_reviews_max_points");
                // The reviews ceiling is counted before the visibility check, so it also counts
                // when the reviews row is hidden.
                maxRating += ratings_opts_reviews_max_points;
                if(ratings_opts_reviews_add_points!=0 || ratings_opts_reviews_take_points!=0) {
                    StringBuilder formattedString = new StringBuilder();

                    if(ratings_opts_reviews_add_points!=0) {
                        formattedString.append(getString(R.string.rating_factor_feedback_positive, ratings_opts_reviews_add_points)).append("\n");
                    }

                    if(ratings_opts_reviews_take_points!=0) {
                        formattedString.append(getString(R.string.rating_factor_feedback_negative, ratings_opts_reviews_take_points)).append("\n");
                    }

                    int ratings_opts_reviews_min_points = jsonOptions.optInt("ratings_opts_reviews_min_points");
                    int ratings_opts_reviews_points_lifetime_days = jsonOptions.optInt("ratings_opts_reviews_points_lifetime_days");
                    formattedString.append(getString(R.string.rating_factor_feedback_max, ratings_opts_reviews_max_points)).append("\n")
                                   .append(getString(R.string.rating_factor_feedback_min, ratings_opts_reviews_min_points)).append("\n")
                                   .append(getString(R.string.rating_factor_feedback_expire_time, ratings_opts_reviews_points_lifetime_days));

                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.maxValue = ratings_opts_reviews_max_points;
                    ratingInfoItem.currentValue = ratingInfo.optInt("review");
                    // The reviews value is clamped between min and max in the same order as
                    // intensity.
                    if(ratingInfoItem.currentValue<ratings_opts_reviews_min_points)
                        ratingInfoItem.currentValue=ratings_opts_reviews_min_points;
                    if(ratingInfoItem.currentValue>ratings_opts_reviews_max_points)
                        ratingInfoItem.currentValue=ratings_opts_reviews_max_points;
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.title = getString(R.string.rating_factor_feedback_title);
                    ratingInfoItem.info = formattedString.toString();
                    items.add(ratingInfoItem);
                }

                int ratings_opts_long_landing_max_points = jsonOptions.optInt("ratings_opts_long_landing_max_points");
                // The long-landing ceiling counts toward maxRating even when add points is 0 and
                // the row is hidden.
                maxRating += ratings_opts_long_landing_max_points;
                int ratings_opts_long_landing_add_points = jsonOptions.optInt("ratings_opts_long_landing_add_points");
                if(ratings_opts_long_landing_add_points!=0) {
                    int ratings_opts_long_landing_distance_threshold = jsonOptions.optInt("ratings_opts_long_landing_distance_threshold");
                    int ratings_opts_long_landing_add_points_max = jsonOptions.optInt("ratings_opts_long_landing_add_points_max");
                    int ratings_opts_long_landing_points_lifetime_days = jsonOptions.optInt("ratings_opts_long_landing_points_lifetime_days");

                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.maxValue = ratings_opts_long_landing_max_points;
                    ratingInfoItem.currentValue = ratingInfo.optInt("long_landing");
                    // Only the upper bound is applied, so a negative long_landing value passes
                    // through unchanged.
                    if(ratingInfoItem.currentValue>ratings_opts_long_landing_max_points)
                        ratingInfoItem.currentValue = ratings_opts_long_landing_max_points;
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.title = getString(R.string.rating_factor_long_distance_title);
                    ratingInfoItem.info = getString(R.string.rating_factor_long_distance_info, ratings_opts_long_landing_add_points, ratings_opts_long_landing_distance_threshold, ratings_opts_long_landing_add_points_max) + "\n" +
                                          getString(R.string.rating_factor_long_distance_max, ratings_opts_long_landing_max_points) + "\n" +
                                          getString(R.string.rating_factor_long_distance_expire_time, ratings_opts_long_landing_points_lifetime_days);
                    items.add(ratingInfoItem);
                }

                int ratings_opts_late_order_add_points = jsonOptions.optInt("ratings_opts_late_order_add_points");
                int ratings_opts_late_order_max_points = jsonOptions.optInt("ratings_opts_late_order_max_points");
                // As with long landing, the late-order ceiling is counted whether or not its row
                // is shown, and only its upper bound is applied below.
                maxRating += ratings_opts_late_order_max_points;
                if(ratings_opts_late_order_add_points!=0) {
                    int ratings_opts_late_order_seconds = jsonOptions.optInt("ratings_opts_late_order_seconds");
                    int ratings_opts_late_order_points_lifetime_days = jsonOptions.optInt("ratings_opts_late_order_points_lifetime_days");

                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.maxValue = ratings_opts_late_order_max_points;
                    ratingInfoItem.currentValue = ratingInfo.optInt("late_order");
                    if(ratingInfoItem.currentValue>ratings_opts_late_order_max_points)
                        ratingInfoItem.currentValue = ratings_opts_late_order_max_points;
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.title = getString(R.string.rating_factor_hanging_title);
                    ratingInfoItem.info = getString(R.string.rating_factor_hanging_info, ratings_opts_late_order_add_points, ratings_opts_late_order_seconds) + "\n" +
                                          getString(R.string.rating_factor_hanging_max, ratings_opts_late_order_max_points) + "\n" +
                                          getString(R.string.rating_factor_hanging_expire_time, ratings_opts_late_order_points_lifetime_days);
                    items.add(ratingInfoItem);
                }

                // One builder collects lines from both schedule arrays. The time-factor row
                // appears only if at least one entry produced a line.
                StringBuilder formattedString = new StringBuilder();
                // getJSONArray throws when the options lack this array, or the second one below.
                // That aborts before setNewItems, so the breakdown and total keep their old state,
                // and no history is appended for this reply.
                JSONArray ratings_opts_schedule1 = jsonOptions.getJSONArray("ratings_opts_schedule");
                for(int i=0; i<ratings_opts_schedule1.length(); i++) {
                    JSONObject rating_schedule = ratings_opts_schedule1.getJSONObject(i);
                    // Entries without add_points, or with add_points equal to 0, add no line.
                    if(rating_schedule.has("add_points")) {
                        int add_points = rating_schedule.optInt("add_points");
                        if(add_points!=0) {
                            int from_hours = rating_schedule.optInt("from_hours");
                            int from_minutes = rating_schedule.optInt("from_minutes");
                            int to_hours = rating_schedule.optInt("to_hours");
                            int to_minutes = rating_schedule.optInt("to_minutes");
                            // Each field is padded to two digits, so from 8:0 to 12:30 reads
                            // "08:00 - 12:30". The default locale decides which digits are used.
                            formattedString.append(String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d", from_hours, from_minutes, to_hours, to_minutes));

                            // The flags wday1 to wday7 map in order to the short names for Monday
                            // through Sunday, and only a value of exactly 1 appends a day. An
                            // entry with wday1 and wday5 set lists the Monday and Friday names
                            // after its time range, followed by the points text.
                            if(1==rating_schedule.optInt("wday1"))
                                formattedString.append(" ").append(getString(R.string.weekday_short_mon));

                            if(1==rating_schedule.optInt("wday2"))
                                formattedString.append(" ").append(getString(R.string.weekday_short_tue));

                            if(1==rating_schedule.optInt("wday3"))
                                formattedString.append(" ").append(getString(R.string.weekday_short_wed));

                            if(1==rating_schedule.optInt("wday4"))
                                formattedString.append(" ").append(getString(R.string.weekday_short_thu));

                            if(1==rating_schedule.optInt("wday5"))
                                formattedString.append(" ").append(getString(R.string.weekday_short_fri));

                            if(1==rating_schedule.optInt("wday6"))
                                formattedString.append(" ").append(getString(R.string.weekday_short_sat));

                            if(1==rating_schedule.optInt("wday7"))
                                formattedString.append(" ").append(getString(R.string.weekday_short_sun));

                            formattedString.append(" ").append(getString(R.string.rating_factor_schedule_info, add_points)).append("\n");
                        }
                    }
                }
                JSONArray ratings_opts_schedule2 = jsonOptions.getJSONArray("ratings_opts_schedule2");
                for(int i=0; i<ratings_opts_schedule2.length(); i++) {
                    JSONObject rating_schedule = ratings_opts_schedule2.getJSONObject(i);
                    if(rating_schedule.has("add_points")) {
                        int add_points = rating_schedule.optInt("add_points");
                        if(add_points!=0) {
                            int from_hours = rating_schedule.optInt("from_hours");
                            int from_minutes = rating_schedule.optInt("from_minutes");
                            int to_hours = rating_schedule.optInt("to_hours");
                            int to_minutes = rating_schedule.optInt("to_minutes");
                            formattedString.append(String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d", from_hours, from_minutes, to_hours, to_minutes));

                            // A day, month or year of 0 or below, which includes a missing key, is
                            // shown with the "any" string. An entry with only month 3 therefore
                            // passes "any", "3" and "any" to the date template.
                            int day = rating_schedule.optInt("day");
                            String dayString = day>0 ? String.valueOf(day) : getString(R.string.any_day_month_year);

                            int month = rating_schedule.optInt("month");
                            String monthString = month>0 ? String.valueOf(month) : getString(R.string.any_day_month_year);

                            int year = rating_schedule.optInt("year");
                            String yearString = year>0 ? String.valueOf(year) : getString(R.string.any_day_month_year);

                            formattedString.append(" ").append(getString(R.string.rating_factor_schedule2_date_info, dayString, monthString, yearString));

                            formattedString.append(" ").append(getString(R.string.rating_factor_schedule_info, add_points)).append("\n");
                        }
                    }
                }

                int ratings_opts_time_factor_max_points = jsonOptions.optInt("ratings_opts_time_factor_max_points");
                // The time-factor ceiling counts even when no schedule line exists and the row is
                // hidden.
                maxRating += ratings_opts_time_factor_max_points;

                if(formattedString.length()>0) {
                    int ratings_opts_time_factor_points_lifetime_days = jsonOptions.optInt("ratings_opts_time_factor_points_lifetime_days");

                    formattedString.append(getString(R.string.rating_factor_schedule_max, ratings_opts_time_factor_max_points)).append("\n")
                                   .append(getString(R.string.rating_factor_schedule_expire_time, ratings_opts_time_factor_points_lifetime_days));

                    RatingInfo ratingInfoItem = new RatingInfo();
                    // Only the upper bound is applied to the time-factor points.
                    ratingInfoItem.currentValue = ratingInfo.optInt("time_factor");
                    if(ratingInfoItem.currentValue>ratings_opts_time_factor_max_points)
                        ratingInfoItem.currentValue = ratings_opts_time_factor_max_points;
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.maxValue = ratings_opts_time_factor_max_points;
                    ratingInfoItem.title = getString(R.string.rating_factor_schedule_title);
                    ratingInfoItem.info = formattedString.toString();
                    items.add(ratingInfoItem);
                }

                // The refuse, deferred refuse, late and deferred late rows appear only when their
                // take-points option is nonzero. Their values are added to currentRating without
                // clamping. They set no maxValue and add nothing to maxRating.
                int ratings_opts_refuse_order_take_points = jsonOptions.optInt("ratings_opts_refuse_order_take_points");
                if(ratings_opts_refuse_order_take_points!=0) {
                    int ratings_opts_refuse_order_points_lifetime_days = jsonOptions.optInt("ratings_opts_refuse_order_points_lifetime_days");

                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.currentValue = ratingInfo.optInt("refuse_order");
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.title = getString(R.string.rating_factor_refuse_title);
                    ratingInfoItem.info = getString(R.string.rating_factor_refuse_info, ratings_opts_refuse_order_take_points) + "\n" +
                                          getString(R.string.rating_factor_refuse_expire_time, ratings_opts_refuse_order_points_lifetime_days);
                    items.add(ratingInfoItem);
                }

                int ratings_opts_refuse_defer_order_take_points = jsonOptions.optInt("ratings_opts_refuse_defer_order_take_points");
                if(ratings_opts_refuse_defer_order_take_points!=0) {
                    int ratings_opts_refuse_defer_order_threshhold_minutes = jsonOptions.optInt("ratings_opts_refuse_defer_order_threshhold_minutes");
                    int ratings_opts_refuse_defer_order_points_lifetime_days = jsonOptions.optInt("ratings_opts_refuse_defer_order_points_lifetime_days");

                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.currentValue = ratingInfo.optInt("refuse_defer_order");
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.title = getString(R.string.rating_factor_refuse_deffered_title);
                    ratingInfoItem.info = getString(R.string.rating_factor_refuse_deffered_info, ratings_opts_refuse_defer_order_take_points, ratings_opts_refuse_defer_order_threshhold_minutes) + "\n" +
                                          getString(R.string.rating_factor_refuse_deffered_expire_time, ratings_opts_refuse_defer_order_points_lifetime_days);
                    items.add(ratingInfoItem);
                }

                int ratings_opts_driver_late_take_points = jsonOptions.optInt("ratings_opts_driver_late_take_points");
                if(ratings_opts_driver_late_take_points!=0) {
                    int ratings_opts_driver_late_threshhold_minutes = jsonOptions.optInt("ratings_opts_driver_late_threshhold_minutes");
                    int ratings_opts_driver_late_points_lifetime_days = jsonOptions.optInt("ratings_opts_driver_late_points_lifetime_days");

                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.currentValue = ratingInfo.optInt("driver_late");
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.title = getString(R.string.rating_factor_late_title);
                    ratingInfoItem.info = getString(R.string.rating_factor_late_info, ratings_opts_driver_late_take_points, ratings_opts_driver_late_threshhold_minutes) + "\n" +
                                          getString(R.string.rating_factor_late_expire_time, ratings_opts_driver_late_points_lifetime_days);
                    items.add(ratingInfoItem);
                }

                int ratings_opts_defer_driver_late_take_points = jsonOptions.optInt("ratings_opts_defer_driver_late_take_points");
                if(ratings_opts_defer_driver_late_take_points!=0) {
                    int ratings_opts_defer_driver_late_threshhold_minutes = jsonOptions.optInt("ratings_opts_defer_driver_late_threshhold_minutes");
                    int ratings_opts_defer_driver_late_points_lifetime_days = jsonOptions.optInt("ratings_opts_defer_driver_late_points_lifetime_days");

                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.currentValue = ratingInfo.optInt("defer_driver_late");
                    currentRating += ratingInfoItem.currentValue;
                    ratingInfoItem.title = getString(R.string.rating_factor_late_deffered_title);
                    ratingInfoItem.info = getString(R.string.rating_factor_late_deffered_info, ratings_opts_defer_driver_late_take_points, ratings_opts_defer_driver_late_threshhold_minutes) + "\n" +
                            getString(R.string.rating_factor_late_deffered_expire_time, ratings_opts_defer_driver_late_points_lifetime_days);
                    items.add(ratingInfoItem);
                }

                // Unlike the other ceilings, the autotake ceiling counts toward maxRating only
                // when its row is shown.
                int ratings_opts_autotake_order_points = jsonOptions.optInt("ratings_opts_autotake_order_points");
                if(ratings_opts_autotake_order_points!=0) {
                    int ratings_opts_autotake_order_points_lifetime_days = jsonOptions.optInt("ratings_opts_autotake_order_points_lifetime_days");
                    int ratings_opts_autotake_order_max_points = jsonOptions.optInt("ratings_opts_autotake_order_max_points");
                    maxRating += ratings_opts_autotake_order_max_points;

                    int ratings_opts_autotake_distance = jsonOptions.optInt("ratings_opts_autotake_distance");

                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.currentValue = ratingInfo.optInt("autotake");
                    if(ratingInfoItem.currentValue>ratings_opts_autotake_order_max_points)
                        ratingInfoItem.currentValue=ratings_opts_autotake_order_max_points;
                    currentRating += ratingInfoItem.currentValue;

                    ratingInfoItem.maxValue = ratings_opts_autotake_order_max_points;
                    ratingInfoItem.title = getString(R.string.rating_factor_autotake_title);
                    ratingInfoItem.info = getString(R.string.rating_factor_autotake_info, ratings_opts_autotake_order_points, ratings_opts_autotake_distance) + "\n" +
                            getString(R.string.rating_factor_autotake_expire_time, ratings_opts_autotake_order_points_lifetime_days);
                    items.add(ratingInfoItem);
                }

                // This row depends on the payload alone, not on any option. It appears whenever
                // total_info has user_defined, and its value is added to currentRating as is, with
                // no ceiling.
                if(ratingInfo.has("user_defined")) {
                    RatingInfo ratingInfoItem = new RatingInfo();
                    ratingInfoItem.title = getString(R.string.rating_factor_user_title);
                    ratingInfoItem.info = getString(R.string.rating_factor_user_info);

                    ratingInfoItem.currentValue = ratingInfo.optInt("user_defined");
                    currentRating += ratingInfoItem.currentValue;
                    items.add(ratingInfoItem);
                }

                // The breakdown is replaced as a whole, only after all rows are built. An error
                // earlier in this branch therefore leaves the previous list on screen.
                ratingInfoAdapter.setNewItems(items);

                // Scale the collected points to the configured number system
                float currentRatingNumerator = (numerator * 1.0f * currentRating);
                // The float division means maxRating 0 gives infinity or NaN rather than an
                // exception. For example, numerator 5, currentRating 30 and maxRating 60 give 150
                // / 60 = 2.5.
                float totalRatingScore = currentRatingNumerator / maxRating;
                // The template receives the raw points, their ceiling, the scaled score and the
                // scale, in that order.
                tvTotalRating.setText(getString(R.string.rating_total_info,
                        currentRating,
                        maxRating,
                        totalRatingScore,
                        numerator));
            }

            // History entries are parsed for every reply, including the first page, after the
            // summary.
            ArrayList<RatingHistoryInfo> ratingHistoryItems = new ArrayList<>();
            JSONArray rating_points = jsonFirstPayload.getJSONArray("rating_points");
            for(int i=0; i<rating_points.length(); i++) {
                JSONObject rating_point = rating_points.getJSONObject(i);
                // Entries without an id are skipped silently.
                if(rating_point.has("id")) {
                    RatingHistoryInfo ratingHistoryInfo = new RatingHistoryInfo();
                    ratingHistoryInfo.id = rating_point.optInt("id");
                    // getString throws when ts, type, death_time, zakaz_id or comment is missing.
                    // That abandons the whole reply, so entries already collected from this page
                    // are not added.
                    ratingHistoryInfo.date = rating_point.getString("ts");
                    ratingHistoryInfo.eventType = RatingHistoryInfo.parseEventType(rating_point.getString("type"));
                    ratingHistoryInfo.points = rating_point.optInt("points");
                    ratingHistoryInfo.expireDate = rating_point.getString("death_time");
                    ratingHistoryInfo.order_id = rating_point.getString("zakaz_id");
                    ratingHistoryInfo.comment = rating_point.getString("comment");
                    ratingHistoryItems.add(ratingHistoryInfo);
                }
            }

            // An empty page is not handed to the adapter.
            if(!ratingHistoryItems.isEmpty())
                ratingHistoryAdapter.addNewPage(ratingHistoryItems);

        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }
    }

    void onServiceConnected(MainMaterialActivity activity) {
        // Puts both lists in a loading state and blanks the total before requesting. If the
        // service turns out not to be connected, updateRatingHistory switches the spinners off
        // again.
        srRatingInfo.setRefreshing(true);
        srRatingHistory.setRefreshing(true);
        tvTotalRating.setText("---");

        updateRatingHistory(activity);
    }

    /**
     * Starts a full reload. The history adapter is cleared before page 0 is requested, so the
     * reply's entries are not appended after the old ones. The breakdown is not cleared here and
     * is replaced when the page-0 reply arrives.
     */
    private void updateRatingHistory(MainMaterialActivity activity) {
        if(activity.talmefenService!=null && activity.talmefenService.isConnected()) {
            ratingHistoryAdapter.clear();
            activity.talmefenService.getRatingHistory(0);
        }
        else {
            // With no connected service no reply will arrive, so the spinners are stopped here
            // instead of in onRatingInfo.
            srRatingInfo.setRefreshing(false);
            srRatingHistory.setRefreshing(false);
        }
    }
}
