/*
 * Shows a calendar grid running from the current month through the same month three years ahead,
 * lets the user pick one day, then opens ChooseTimeActivity for hour and minute and returns the
 * combined Calendar to its caller. buildDates fills the flat dates list with title rows, blank
 * padding cells and day cells laid out in seven columns. DateAdapter draws that list and records
 * the pick in selectedPosition. onNextClick copies the picked day into selectedDate before
 * starting the time screen. onActivityResult adds the time and then finishes this screen.
 */
package com.quavivio.app.all.ui.devTime;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quavivio.app.all.R;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.widget.MyActionbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChooseDateActivity extends BaseActivity {

	@BindView(R.id.list)
	RecyclerView rvList;
	@BindView(R.id.topbar)
	MyActionbar actionbar;

	/**
	 * Created once in onNextClick and reused; onActivityResult adds hour and minute and returns it
	 * as the result.
	 */
	private Calendar selectedDate;
	/**
	 * 定位方式
	 */
	private int locMode;

	/**
	 * One column per weekday; buildDates pads each month to whole rows of this width.
	 */
	private final int spanCount = 7;

	private final int startIndex = 0;

	DateAdapter adapter;

	/**
	 * For each month: a title, leading blanks, its days, then trailing blanks.
	 */
	List<DateItem> dates;

	/**
	 * Index into dates of the picked day, or -1 when none is picked.
	 */
	int selectedPosition = -1;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_date);
		ButterKnife.bind(this);
		readLocMode();
		initViews();
	}

	private void readLocMode() {
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("loc_mode")) {
			// Without the extra, locMode keeps its default 0.
			locMode = intent.getIntExtra("loc_mode", 1);
		}
	}

	private void initViews() {
		actionbar.setTitle(R.string.back_to_select_date);
		actionbar.setLeftImageResource(R.drawable.btn_back);
		actionbar.setLeftImageClickListener(v -> cancelAndFinish());
		actionbar.setLeftText(R.string.choose_date_left);
		actionbar.setLeftTextCLickListener(v -> cancelAndFinish());
		actionbar.setRightText(R.string.bindphone_next);
		actionbar.setRightTextClickListener(v -> onNextClick());

		// The layout manager must be set before the adapter, because onAttachedToRecyclerView
		// reads it to make title rows span all seven columns.
		GridLayoutManager manager = new GridLayoutManager(this, spanCount);
		rvList.setLayoutManager(manager);

		buildDates();

		adapter = new DateAdapter();
		rvList.setAdapter(adapter);
	}

	private void onNextClick() {
		if (selectedPosition == -1) {
			showToast(getString(R.string.choose_date_no_select));
		} else {
			DateItem date = dates.get(selectedPosition);
			if (selectedDate == null) {
				selectedDate = Calendar.getInstance();
			}
			// Only year, month and day are set here; hour and minute stay at the current time
			// until the time screen returns.
			selectedDate.set(Calendar.YEAR, date.year);
			selectedDate.set(Calendar.MONTH, date.month);
			selectedDate.set(Calendar.DATE, date.day);

			// 跳转到选择时间界面需要传入locMode
			Intent intent = new Intent(this, ChooseTimeActivity.class);
			intent.putExtra("show_loc_mode", true);
			intent.putExtra("loc_mode", locMode);
			// Request code 0 is the one onActivityResult checks.
			startActivityForResult(intent, 0);
		}
	}

	private void buildDates() {
		// 1450 is only a starting capacity; the list grows past it if needed.
		dates = new ArrayList<>(1450);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int currentYear = cal.get(Calendar.YEAR);
		int currentMonth = cal.get(Calendar.MONTH);
		int currentDay = cal.get(Calendar.DATE);

		// Starts from the first of the current month so the whole month is drawn, including days
		// already past.
		cal.set(Calendar.DATE, 1);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);

		// Includes the month three years ahead: starting in March 2024, the loop stops after 31
		// March 2027.
		while (year < currentYear + 3 || (year == currentYear + 3 && month < currentMonth + 1)) {
			if (day == 1) {
				// title
				DateItem dateItem = new DateItem();
				dateItem.type = DateItem.TYPE_TITLE;
				dateItem.year = year;
				dateItem.month = month;

				dates.add(dateItem);// 添加标题

				// 添加空项,构造第一行
				int blankCount = getFirstWeekdayOffset(cal);
				for (int i = blankCount; i > 0; i--) {
					DateItem blankItem = new DateItem();
					blankItem.type = DateItem.TYPE_BLANK;
					dates.add(blankItem);
				}
			}
			DateItem dateItem2 = new DateItem();
			dateItem2.type = DateItem.TYPE_DAY;
			dateItem2.year = year;
			dateItem2.month = month;
			dateItem2.day = day;

			// Days before today in this month, and days past today's day number in the final
			// month, get STATE_FUTURE, which the adapter colours differently and will not select;
			// all others keep state 0. From 15 March 2024 the pickable range is 15 March 2024 to
			// 15 March 2027.
			if (year == currentYear && month == currentMonth && day < currentDay) { // 过去时间
				dateItem2.state = DateItem.STATE_FUTURE;
			} else if (year == currentYear && month == currentMonth && day == currentDay) {
				dateItem2.state = DateItem.STATE_TODAY;
			} else if (year == currentYear + 3 && month == currentMonth && day > currentDay) {
				dateItem2.state = DateItem.STATE_FUTURE;
			}
			dates.add(dateItem2);

			// 添加空项,构造最后行
			if (day == cal.getActualMaximum(Calendar.DATE)) {
				// cal is still on the last day; 6 minus its offset completes the row, so a month
				// ending on a Thursday (offset 4) gets 2 blanks.
				int blankCount = 6 - getFirstWeekdayOffset(cal);
				for (int i = blankCount; i > 0; i--) {
					DateItem blankItem = new DateItem();
					blankItem.type = DateItem.TYPE_BLANK;
					dates.add(blankItem);
				}
			}
			// add rolls over month and year, so day returns to 1 at each new month and triggers
			// the next title.
			cal.add(Calendar.DATE, 1);

			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DATE);

		}
	}

	// 位置偏移
	private int getFirstWeekdayOffset(Calendar calendar) {
		// Columns before this day in a Sunday-first row: Sunday 0 up to Saturday 6.
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			return 0;
		case Calendar.MONDAY:
			return 1;
		case Calendar.TUESDAY:
			return 2;
		case Calendar.WEDNESDAY:
			return 3;
		case Calendar.THURSDAY:
			return 4;
		case Calendar.FRIDAY:
			return 5;
		case Calendar.SATURDAY:
			return 6;
		default:
			return 0;
		}
	}

	public static class DateViewHolder extends RecyclerView.ViewHolder {

		TextView dateText;
		ImageView background;

		public DateViewHolder(View itemView) {
			super(itemView);
			dateText = (TextView) itemView.findViewById(R.id.item_date);
			background = (ImageView) itemView.findViewById(R.id.bg);
		}
	}

	public static class TitleViewHolder extends RecyclerView.ViewHolder {

		TextView titleText;

		public TitleViewHolder(View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.item_title);
		}
	}

	class DateItem {
		/**
		 * These codes double as RecyclerView view types; they choose the layout and, for titles, a
		 * full-row span.
		 */
		static final int TYPE_TITLE = 1;
		static final int TYPE_DAY = 0;
		static final int TYPE_BLANK = 2;

		/**
		 * A day with neither state is an ordinary selectable date.
		 */
		static final int STATE_TODAY = 1;
		static final int STATE_FUTURE = 4;

		int type;
		int state;
		private int year;
		private int month;
		private int day;
	}

	class DateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public DateAdapter() {
			super();
		}

		@Override
		public int getItemViewType(int position) {
			// Positions out of range fall back to 0, the day type.
			return position < getItemCount() && position >= 0 ? dates.get(position).type : 0;
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);

			final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
			if (manager instanceof GridLayoutManager) {
				final GridLayoutManager gridManager = ((GridLayoutManager) manager);
				// 标题占满一行
				gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						return getItemViewType(position) == DateItem.TYPE_TITLE ? gridManager.getSpanCount() : 1;
					}
				});
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			if (viewType == DateItem.TYPE_TITLE) {
				View view = LayoutInflater.from(ChooseDateActivity.this).inflate(R.layout.date_select_title_item, parent, false);
				holder = new TitleViewHolder(view);
			} else if (viewType == DateItem.TYPE_BLANK || viewType == DateItem.TYPE_DAY) {
				View view = LayoutInflater.from(ChooseDateActivity.this).inflate(R.layout.date_select_item_dev, parent, false);
				holder = new DateViewHolder(view);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final DateItem item = dates.get(position);
			if (item.type == DateItem.TYPE_TITLE) {
				TitleViewHolder titleHolder = (TitleViewHolder) holder;
				titleHolder.titleText.setText(getString(R.string.year_month, item.year, item.month + 1));
			} else if (item.type == DateItem.TYPE_BLANK || item.type == DateItem.TYPE_DAY) {
				DateViewHolder dateHolder = (DateViewHolder) holder;
				if (item.type == DateItem.TYPE_BLANK) {
					dateHolder.dateText.setText("");
				} else {
					if (item.state == DateItem.STATE_TODAY) {
						dateHolder.dateText.setText(getString(R.string.today));
					} else {
						dateHolder.dateText.setText(String.valueOf(item.day));
					}

					// Views are recycled, so both branches set background visibility and text
					// colour explicitly.
					if (position == selectedPosition) {
						dateHolder.dateText.setTextColor(getResources().getColor(R.color.white));
						dateHolder.background.setVisibility(View.VISIBLE);
					} else {
						dateHolder.background.setVisibility(View.GONE);
						if (item.state == DateItem.STATE_FUTURE) {
							dateHolder.dateText.setTextColor(getResources().getColor(R.color.text_date_future));
						} else {
							dateHolder.dateText.setTextColor(getResources().getColor(R.color.color_text_m));
						}
					}
					// The listener keeps this bind's position; clicks on STATE_FUTURE days change
					// nothing.
					dateHolder.dateText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int oldselected = selectedPosition;
							if (item.state != DateItem.STATE_FUTURE) {
								selectedPosition = position;
								if (oldselected != -1) {
									// Redraw the old cell to drop its highlight and the new one to
									// add it.
									notifyItemChanged(oldselected);
								}
								notifyItemChanged(position);
							}
						}
					});
				}
			}
		}

		@Override
		public int getItemCount() {
			// Zero until buildDates has filled dates.
			return dates != null ? dates.size() : 0;
		}
	}

	private void cancelAndFinish() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0 && resultCode == RESULT_OK) {
			if (data != null) {
				// Missing hour or minute extras default to 0.
				int hour = data.getIntExtra("hour", 0);
				int minute = data.getIntExtra("minute", 0);
				if (data.hasExtra("loc_mode")) {
					locMode = data.getIntExtra("loc_mode", 1);
				}

				if (selectedDate != null) {
					selectedDate.set(Calendar.HOUR_OF_DAY, hour);
					selectedDate.set(Calendar.MINUTE, minute);

					Bundle b = new Bundle();
					b.putSerializable("new_date", selectedDate);
					Intent intent2 = new Intent();
					intent2.putExtras(b);
					// 设置结果给关联的Activity/Fragment需要传入locMode
					if (data.hasExtra("loc_mode")) {
						intent2.putExtra("loc_mode", locMode);
					}
					setResult(RESULT_OK, intent2);
				} else {
					// Without a picked date there is nothing to return, so the caller sees a
					// cancel.
					setResult(RESULT_CANCELED);
				}
			} else {
				setResult(RESULT_CANCELED);
			}
		} else if (requestCode == 0 && resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
		}
		// Finishes after any result; for other request codes no result is set before finishing.
		finish();
	}

}
