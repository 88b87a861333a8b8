/*
 * Shows the user's photos as a vertical timeline of days, each row holding a day label, the cities
 * and a three-column grid of thumbnails. onCreate picks the source: when the insertDB preference
 * is set it scans the save directory for XBD_ JPEG files, otherwise it reads every photo from the
 * database. Both parsers group consecutive photos with the same date into FootPrint objects and
 * fill mPhotos, the flat list that onItemClick hands to the detail screen with an index.
 * onLoadFootprint binds the groups to a DateAdapter, whose rows each build a ThumbAdapter that
 * loads images through the activity's own Picasso instance, and a RESULT_OK from the detail screen
 * reloads from the database.
 */
package com.zenrarel.travelcamera.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.data.FootPrint;
import com.zenrarel.travelcamera.data.Photo;
import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.util.BitmapUtils;
import com.zenrarel.travelcamera.util.FootPrintUtils;
import com.zenrarel.travelcamera.util.LogUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FootPrintActivity extends BaseActivity {
	
	private static final String TAG = LogUtils.makeLogTag("FootPrintActivity");
	
	/**
	 * Set in onCreate and cleared in onDestroy or forcedFinish, so the static forcedFinish can
	 * close whichever instance is registered.
	 */
	private static FootPrintActivity mInstance;
	
	/*加载布局*/
	private View mLoadingView;
	private View mLoadingPro;
	private TextView mLoadingText;
	/*足迹*/
	private ListView mListView;
	private DateAdapter mAdapter;
	/*数据库句柄*/
	private ClientDBHelper mClientDBHelper;
	
	/*缩略图大小,用于加载原图*/
	private int gridViewPadding;
	/**
	 * gridViewWidth is the screen width minus the date column and its margin; thumbWidth splits it
	 * into three columns after two paddings, and thumbHeight is four thirds of thumbWidth.
	 */
	private int gridViewWidth;
	private int thumbWidth;
	private int thumbHeight;

	/*所有的照片*/
	private final int DETAIL = 100;
	/**
	 * Holds every shown photo in display order across all day groups; parseFootprintFromDB
	 * replaces it, parseFootprintFromSD appends to it and ThumbAdapter removes photos whose file
	 * has vanished. DETAIL (100) is the request code sent by onItemClick and matched in
	 * onActivityResult.
	 */
	private ArrayList<Photo> mPhotos = new ArrayList<Photo>();
	
	/**
	 * A private Picasso instance, so onDestroy can shut it down without touching any shared one.
	 */
	private Picasso mPicasso;
	
	@Override
	protected boolean hasActionBar() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_footprint);
		
		setBackVisibility(View.GONE);
		mOk.setVisibility(View.VISIBLE);
		
		mInstance = this;
		mClientDBHelper = new ClientDBHelper(this);
		
		mTitle.setBackgroundResource(R.drawable.ic_top_logo);
		
		//计算grid应该有的大小
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int pl = getResources().getDimensionPixelOffset(R.dimen.footprint_item_left_width);
		int pm = getResources().getDimensionPixelOffset(R.dimen.footprint_item_margin_left);
		// Worked example: a 1080 px screen with a 200 px date column and a 40 px margin gives
		// gridViewWidth 840; with 12 px padding, thumbWidth is (840 - 24) / 3 = 272 and
		// thumbHeight is 272 * 4 / 3 = 362 after integer division.
		gridViewWidth = screenWidth - pl - pm;
		gridViewPadding = getResources().getDimensionPixelOffset(R.dimen.footprint_gridview_padding);
		thumbWidth = (gridViewWidth - gridViewPadding * 2)/3;
		thumbHeight = thumbWidth*4/3;
		mPicasso = new Picasso.Builder(this).build();
		
		//同步
		mOk.setImageResource(R.drawable.ic_cloud);
		
		mLoadingView = findViewById(R.id.loading);
		mLoadingPro = findViewById(android.R.id.progress);
		mLoadingText = (TextView) findViewById(android.R.id.message);
		mListView = (ListView) findViewById(android.R.id.list);
		
		// When the flag is set, photos are read from the save directory and shown. A worker thread
		// then clears the flag and inserts a copy of mPhotos, so later launches read from the database.
		boolean insertDB = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("insertDB", false);
		if (insertDB) {
			final List<FootPrint> result = parseFootprintFromSD();
			onLoadFootprint(result);
			// The copy is taken on the UI thread, so the worker inserts a snapshot even if mPhotos
			// is later pruned or replaced.
			final List<Photo> photos = new ArrayList<Photo>(mPhotos);
			new Thread(new Runnable() {
				@Override
				public void run() {
					PreferenceManager.getDefaultSharedPreferences(FootPrintActivity.this).edit().putBoolean("insertDB", false).commit();
					Photo.insertPhotos(photos, mClientDBHelper);
				}
			}).start();
		} else {
			List<FootPrint> result = parseFootprintFromDB();
			onLoadFootprint(result);
		}
	}
	
	@Override
	public void onClickOk(View v) {
		super.onClickOk(v);
		// Any non-empty saved token counts as logged in; without one the account screen opens,
		// otherwise only a toast is shown.
		String token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", null);
		if (TextUtils.isEmpty(token)) {
			startActivity(new Intent(this, AccountActivity.class));
		} else {
			makeToast("已经登录,正在同步！");
		}
	}

	/**
	 * Keeps a grid cell's thumbnail view in the cell's tag, so recycled cells skip findViewById.
	 */
	static class ViewHolder {
        ImageView mThumb;
    }
	
    /**
     * Feeds one day's photos to a grid; index is that day's position in the DateAdapter, used to
     * drop the whole day when its last photo is removed.
     */
    class ThumbAdapter extends BaseAdapter {
    	private int index = 0;
    	private List<Photo> datas;
    	
    	ThumbAdapter(List<Photo> list, int index){
    		this.datas = list;
    		this.index = index;
    	}

        public int getCount() {
            return datas.size();
        }

        public Object getItem(int item) {
            return datas.get(item);
        }

        public long getItemId(int id) {
            return id;
        }

        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder tempViews;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_foot_print, parent, false);
            }
            // A freshly inflated cell has no tag, so the holder is built once and its ImageView
            // sized to a thumbWidth square; recycled cells reuse it.
            tempViews = (ViewHolder) convertView.getTag();
            
            final ViewHolder views;
            if (tempViews != null) {
            	views = tempViews;
            } else {
            	views = new ViewHolder();
            	convertView.setTag(views);
            	views.mThumb = (ImageView) convertView.findViewById(R.id.foot_print_thumb);
            	views.mThumb.setLayoutParams(new FrameLayout.LayoutParams(thumbWidth, thumbWidth));
            	views.mThumb.setBackgroundResource(R.drawable.footprint_thumb_bg);
            }
            // The Photo is stored on the ImageView so onItemClick can recover it from the clicked
            // cell.
            views.mThumb.setTag(datas.get(position));

            final Photo photo = datas.get(position);
            File f = new File(photo.photoPath);
            // Three cases: an uploaded photo whose local file is gone is fetched from photoUrl, a
            // never-uploaded photo whose file is gone is deleted, and any other photo is loaded
            // from its file.
            if (photo.photoIsUpload != 0 && !f.exists()) {
            	int w = 0;
            	int h = 0;
            	// The request makes the short side equal thumbWidth at 4:3; with thumbWidth 272 a
            	// landscape photo asks for 362 x 272 and a portrait one 272 x 362, and centerCrop
            	// then fills the square cell.
            	if (photo.photoWidth > photo.photoHeight) {
            		h = thumbWidth;
            		w = h * 4 / 3;
            	} else {
            		w = thumbWidth;
            		h = w * 4 / 3;
            	}
            	mPicasso.load(photo.photoUrl).placeholder(R.drawable.footprint_thumb_bg)
            	  		   .error(R.drawable.footprint_thumb_bg)
            	  		   .resize(w, h)
                           .centerCrop().into(views.mThumb, new com.squareup.picasso.Callback() {
                			@Override
                			public void onSuccess() {
                				// After the thumbnail shows, the image is fetched again without
                				// resizing and written to disk on a worker thread, using the
                				// province code of the address and the photo time.
                				mPicasso.load(photo.photoUrl).into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                int province = FootPrintUtils.getProvinceCode(photo.photoAddress);
                                                BitmapUtils.savePictureToDisk(FootPrintActivity.this, province, bitmap, photo.photoTime);
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable arg0) {
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable arg0) {
                                    }
                                });
                			}

                			@Override
                			public void onError() {
                			}
                       	});
            } else if (photo.photoIsUpload == 0 && !f.exists()){
                // The database row, this day's list and mPhotos all drop the photo, so a later
                // click no longer finds it in the flat list.
                Photo.deletePhotoById(photo.id + "", mClientDBHelper);
                datas.remove(photo);
                mPhotos.remove(photo);
                // When the day becomes empty its row is removed from the outer adapter by index;
                // otherwise only this grid is refreshed.
                if (datas.size() == 0) {
                	mAdapter.datas.remove(index);
                	mAdapter.notifyDataSetChanged();
                } else {
                	notifyDataSetChanged();
                }
            } else {
            	//加载原图
        		BitmapFactory.Options opts = new BitmapFactory.Options();
        		// Only the bounds are decoded, so the orientation picks the resize box without
        		// loading pixels; the same short-side rule as above applies.
        		opts.inJustDecodeBounds = true;
        		BitmapFactory.decodeFile(photo.photoPath, opts);
        		int width, height;
        		if (opts.outWidth > opts.outHeight) {
        			height = thumbWidth;
        			width = height*4/3;
        		} else {
        			width = thumbWidth;
        			height = width*4/3;
        		}
        		mPicasso.load(f).placeholder(R.drawable.footprint_thumb_bg)
        						.error(R.drawable.footprint_thumb_bg)
        						.resize(width, height)
        						.centerCrop().into(views.mThumb);
            }
            return convertView;
        }
    }

    /**
     * Keeps one day row's views: the timeline line pieces, the day, the year and month, the city
     * list and the thumbnail grid.
     */
    static class FootprintHolder {
    	View footprintTopLine;
    	View footprintBottomLine;
		TextView footprintDay;
		TextView footprintYM;
		TextView footprintCitys;
		GridView footprintGrid;
    }
    
    /**
     * Binds one row per FootPrint and also handles clicks in every row's grid.
     */
    class DateAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    	private List<FootPrint> datas;
    	
    	public DateAdapter(List<FootPrint> lists) {
    		this.datas = lists;
    	}
    	
    	/**
    	 * Clears and refills the adapter's own list rather than replacing it; callers still have
    	 * to call notifyDataSetChanged.
    	 */
    	public void setFootPrints(List<FootPrint> lists) {
    		this.datas.clear();
    		this.datas.addAll(lists);
    	}

        public int getCount() {
            return datas.size();
        }

        /**
         * Returns the position itself, not the FootPrint.
         */
        public Object getItem(int item) {
            return item;
        }

        public long getItemId(int id) {
            return id;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	final FootPrint footprint = datas.get(position);
        	if (convertView == null) {
        		convertView = getLayoutInflater().inflate(R.layout.footprint_item, null);
        	}
        	FootprintHolder tempHodler = (FootprintHolder) convertView.getTag();
            FootprintHolder viewHolder;
            if(tempHodler != null){
            	viewHolder = tempHodler;
            } else {
            	viewHolder = new FootprintHolder();
            	viewHolder.footprintTopLine = convertView.findViewById(R.id.top_line);
            	viewHolder.footprintBottomLine = convertView.findViewById(R.id.bottom_line);
            	viewHolder.footprintDay = (TextView) convertView.findViewById(R.id.item_day);
            	viewHolder.footprintYM = (TextView) convertView.findViewById(R.id.item_year_month);
            	viewHolder.footprintCitys = (TextView) convertView.findViewById(R.id.item_citys);
            	viewHolder.footprintGrid = (GridView) convertView.findViewById(R.id.item_grid);
            	convertView.setTag(viewHolder);
            }
            // The top connector is hidden on the first row so the timeline starts at the first
            // day.
            viewHolder.footprintTopLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        	viewHolder.footprintDay.setText(footprint.getDay());
        	viewHolder.footprintYM.setText(footprint.getYearMonth());
        	viewHolder.footprintCitys.setText(footprint.getCitys());
        	List<Photo> thumbs = footprint.getPhotos();
            if (thumbs != null) {
            	// The grid gets an explicit height inside the list row; for 7 photos, rows =
            	// ceil(7 / 3.0) = 3, and with thumbWidth 272 and padding 12 the height is 3 * 272
            	// + 4 * 12 = 864.
            	int row = (int) Math.ceil(thumbs.size()/3.0);
            	RelativeLayout.LayoutParams rlp = new RelativeLayout
            			.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, row*thumbWidth+(row+1)*gridViewPadding);
            	rlp.addRule(RelativeLayout.BELOW, R.id.item_day);
            	viewHolder.footprintGrid.setLayoutParams(rlp);
            	// A new ThumbAdapter is built on every bind, carrying this row's position so it
            	// can remove the row when it empties.
            	viewHolder.footprintGrid.setAdapter(new ThumbAdapter(thumbs, position));
            	viewHolder.footprintGrid.setOnItemClickListener(this);
            }
            return convertView;
        }

    	/**
    	 * Takes the Photo from the clicked cell's tag and its position in mPhotos, which is -1 if
    	 * absent, and passes that index with the whole flat list.
    	 */
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		Intent intent = new Intent();
            intent.setClass(FootPrintActivity.this, FootPrintDetailActivity.class);
            ImageView image = (ImageView)view.findViewById(R.id.foot_print_thumb);
            Photo photo = (Photo) image.getTag();
            int index = mPhotos.indexOf(photo);
            intent.putExtra("index", index);
            intent.putParcelableArrayListExtra("photoList", mPhotos);
            startActivityForResult(intent, DETAIL);
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from the detail screen triggers a full reload from the database; the
		// directory scan is not used here.
		if (requestCode == DETAIL
				&& resultCode == RESULT_OK) {
			List<FootPrint> result = parseFootprintFromDB();
			onLoadFootprint(result);
		}
	}
	
	/**
	 * Null and empty results share one branch: an existing adapter is emptied and the loading view
	 * stays up with its spinner hidden and a message. The adapter is created on the first
	 * non-empty result and reused afterwards.
	 */
	protected void onLoadFootprint(List<FootPrint> result) {
		if (result != null && result.size() > 0) {
			mLoadingView.setVisibility(View.GONE);
			if (mAdapter != null) {
				mAdapter.setFootPrints(result);
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter = new DateAdapter(result);
				mListView.setAdapter(mAdapter);
			}
		} else {
			if (mAdapter != null) {
				mAdapter.setFootPrints(new ArrayList<FootPrint>());
				mAdapter.notifyDataSetChanged();
			}
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingPro.setVisibility(View.GONE);
			mLoadingText.setText("没有照片，去拍点吧!");
		}
	}
    
	@Override
	public void onBackPressed() {
		// Finishes and applies the closing animation before the default back handling runs.
		finish();
		overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
		super.onBackPressed();
	}
    
	@Override
	public void onClickTitle(View v) {
		// Tapping the title closes the screen with the same animation as back.
		finish();
		overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
	}
 
	/**
	 * 从数据库载入足迹数据
	 * @return List<FootPrint>
	 */
	public List<FootPrint> parseFootprintFromDB() {
		// mPhotos becomes the query result and every group holds the same Photo objects; an empty
		// result returns null.
		mPhotos.clear();
		List<FootPrint> result = new ArrayList<FootPrint>();
		mPhotos = Photo.queryAllPhotos(mClientDBHelper);
		if (mPhotos.size() == 0) {
			result = null;
		} else {
			FootPrint tempFootPrint = null;
			List<Photo> photoList = null;
			
			String citys = "";
			//该轮比较的用的参数，主要是为了按照日期给照片分组
			String oldDate = "";
	
			int len = mPhotos.size();
			for (int i = 0; i < len; i++) {
				//解析照片
				try{
					Photo photo = mPhotos.get(i);
					// Grouping only compares with the previous photo's date, so one date forms a
					// single group only when the query returns its photos together: dates A, A, B
					// give two groups, A, B, A give three.
					String date = photo.photoYear + "-" + photo.photoMonth + "-" + photo.photoDay;
					//到了新的日期，处理前一个日期的数据
					if (!oldDate.equals(date)) {
						//第一次没有tempFootPrint
						if (i != 0) {
							tempFootPrint.setPhotos(photoList);
							tempFootPrint.setCitys(citys);
							result.add(tempFootPrint);
						}
						tempFootPrint = new FootPrint();
						photoList =  new ArrayList<Photo>();
						citys = "";
						tempFootPrint.setDay(photo.photoDay);
						tempFootPrint.setYearMonth(photo.photoYear + "/" + photo.photoMonth);
						oldDate = date;
					}
					//解析照片是哪个城市拍摄的
					String city = photo.photoAddress;
					// Cities are joined with commas; a name already found as a substring of the
					// list is not added again.
					if(!TextUtils.isEmpty(city)){
						if ("".equals(citys)) {
							citys = city;
						} else {
							if (citys.indexOf(city) == -1) {//新城添加
								citys += "," + city;
							}
						}
					}
					photoList.add(photo);
					//处理最后一行
					if (i == len - 1) {
						tempFootPrint.setPhotos(photoList);
						tempFootPrint.setCitys(citys);
						result.add(tempFootPrint);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Orders XBD_ file names for parseFootprintFromSD; each comparator owns its SimpleDateFormat.
	 */
	public class FileComparator implements Comparator<String> {
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        @Override
        public int compare(String str1, String str2) {
            int type = 1;
            try {
                // Newer timestamps sort first and equal times give 0, so "XBD_2014-01-09_11-12-13.jpg"
                // comes before "XBD_2014-01-08_09-00-00.jpg". If either name fails to parse, the
                // names themselves are compared, the later name first.
                long date1 = sdf.parse(str1.replace("XBD_", "").replace(".jpg", "")).getTime();
                long date2 = sdf.parse(str2.replace("XBD_", "").replace(".jpg", "")).getTime();
                if (date1 > date2) {
                    type = -1;
                } else if (date1 == date2) {
                    type = 0;
                }
            } catch (Exception e) {
                type = str2.compareTo(str1);
            }
            return type;
        }
    }
	
	/**
	 * 从本地解析图片进行显示
	 */
	public List<FootPrint> parseFootprintFromSD() {
		// Returns null when the directory is missing or holds no XBD_ JPEG, otherwise the day
		// groups newest first, appending each group's photos to mPhotos as it closes.
		List<FootPrint> result = new ArrayList<FootPrint>();
		File targetFile = new File(Config.SAVE_DIRECTORY);
		if (targetFile != null && targetFile.exists()) {	
			File[] files = targetFile.listFiles(new FilenameFilter() {
	            @Override
	            public boolean accept(File dir, String filename) {
	                boolean type = false;
	                // Accepts names that start with XBD_ and end in .jpg.
	                if (filename.indexOf("XBD_") == 0) {
	                    type = filename.endsWith(".jpg");
	                }
	                return type;
	            }
	        });
			
			int len = files.length;
			if (len == 0) {
				result = null;
			} else {
				ArrayList<String> mFiles = new ArrayList<String>();
				for (int i = 0; i < len; i ++) {
					mFiles.add(files[i].getName());
				}
				Collections.sort(mFiles, new FileComparator());
				
				FootPrint tempFootPrint = null;
				List<Photo> photoList = null;
				
				String citys = "";
				//该轮比较的用的参数，主要是为了按照日期给照片分组
				String oldDate = "";
	
				for (int i = 0; i < len; i++) {
					//解析照片
					try{
						Photo photo = new Photo();
						photo.photoFilename = mFiles.get(i);
						photo.photoPath = Config.SAVE_DIRECTORY+mFiles.get(i);
						// XBD_2014-01-09_11-12-13_0002.jpg
						String[] data = mFiles.get(i).replace("XBD_", "").replace(".jpg", "").split("_");
						String date = data[0];
						String[] ymd = date.split("-");

						if (!oldDate.equals(date)) {
							//第一次没有tempFootPrint
							if (i != 0) {
								mPhotos.addAll(photoList);
								tempFootPrint.setPhotos(photoList);
								tempFootPrint.setCitys(citys);
								result.add(tempFootPrint);
							}
							tempFootPrint = new FootPrint();
							photoList =  new ArrayList<Photo>();
							citys = "";
							tempFootPrint.setDay(ymd[2]);
							tempFootPrint.setYearMonth(ymd[0] + "/" + ymd[1]);
							oldDate = date;
						}
						photo.photoYear = ymd[0];
						photo.photoMonth = ymd[1];
						photo.photoDay = ymd[2];
						// photoTime and photoId both become date_time, e.g. 2014-01-09_11-12-13.
						photo.photoTime = date + "_" + data[1];
						photo.photoId = date + "_" + data[1];
						
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						// Decodes bounds only, to record the size ThumbAdapter later uses for the
						// photo.
						BitmapFactory.decodeFile(photo.photoPath, opts);
						
						photo.photoWidth = opts.outWidth;
						photo.photoHeight = opts.outHeight;
						
						// Only a third name part is read as a province code; names without one
						// leave photoAddress unset and add no city.
						if (data.length == 3) {
							//parse location
							String city = FootPrintUtils.getProvince(Integer.parseInt(data[2]));
							photo.photoAddress = city;
							if ("".equals(citys)) {
								citys = city;
							} else {
								if (citys.indexOf(city) == -1) {//新城添加
									citys += "," + city;
								}
							}
						}
						
						// Files from the directory are marked not uploaded, so ThumbAdapter
						// deletes one whose file later vanishes instead of fetching it.
						photo.photoIsUpload = 0;
						photoList.add(photo);
						//处理最后一行
						if (i == len - 1) {
							mPhotos.addAll(photoList);
							tempFootPrint.setPhotos(photoList);
							tempFootPrint.setCitys(citys);
							result.add(tempFootPrint);
						}
					} catch (Exception e) {
						
					}
				}
			} 
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	  * 释放所有资源
	  */
	 @Override
	 protected void onDestroy() {
		super.onDestroy();
		// Shuts down the private Picasso instance created in onCreate.
		if (mPicasso != null) {
			mPicasso.shutdown();
		}
		// Cleared only if no newer instance has taken the static slot.
		if (mInstance == this) {
			mInstance = null;
		}
	 }
	 
	 /**
	  * 强制关闭该Activity
	  */
	 public static void forcedFinish() {
		// Lets other code close the screen without holding a reference; does nothing when no
		// instance is registered.
		if (mInstance != null) {
			mInstance.finish();
			mInstance = null;
		}
	 }
	 
}
