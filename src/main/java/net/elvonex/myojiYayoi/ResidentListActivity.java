/*
 * Shows the player's village residents, grouped by family name, as a paged list of 100 rows per
 * page, and offers actions for each family. onCreate loads the resident rows once into itemList
 * and builds an adapter whose count, ids and items are all offset by the shared page field. The
 * next and previous buttons change page and ask the adapter to redraw. Tapping a row opens a
 * seven-item menu: six items launch a separate companion app by package name after checking that
 * it is installed, or else show a dialog that offers its store listing. The charm item opens one
 * of two activities in this app.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class ResidentListActivity extends TemplateGameMainActivity {
	
	/**
	 * Helpers from getInstance: the user-data one supplies residents and population, the data one
	 * supplies rank lookups in getView.
	 */
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	
	/**
	 * Resident families as returned by getResident. Each element is cast to a Map and read through
	 * the keys "own_flg", "myoji" and "population". The adapter and the click handler index it as
	 * position + (page - 1) * 100.
	 */
	List itemList;
	
	/**
	 * Current 1-based page, where page n covers itemList indices (n-1)*100 to n*100-1. The adapter
	 * reads it on every call, so changing it and then calling notifyDataSetChanged is what
	 * switches pages.
	 */
	int page = 1;
	
	/**
	 * Moves forward one page; onCreate attaches it to the next button.
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			Button previousButton = (Button)findViewById(R.id.previousButton);
			
			// Example with 250 rows: going from page 1 to 2 tests 250 <= 200, which is false, so
			// Next stays enabled; going from 2 to 3 tests 250 <= 300, so Next is disabled.
			page++;
			// no further page once the current one reaches the end of the list
			if ((itemList.size() <= (page * 100))) {
				nextButton.setEnabled(false);
			}
			// Any page after the first can go back.
			previousButton.setEnabled(true);
			
			ListView listView = (ListView)findViewById(R.id.listView);
	        BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
	        // The adapter reads page lazily, so this makes the list re-query getCount and its rows
	        // for the new page; scrollTo then resets the view to the top.
	        adapter.notifyDataSetChanged();
	        listView.scrollTo(0, 0);

	        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
			titleTextView.setText("村人一覧(P." + page + ") ※族をタップしてみて");
		}
	};

	/**
	 * Moves back one page; onCreate attaches it to the previous button.
	 */
	View.OnClickListener previousListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			Button previousButton = (Button)findViewById(R.id.previousButton);

			// This guard keeps page from ever dropping below 1, even if the button is still
			// enabled.
			if (page == 1) {
				return;
			}
			page--;
			if (page == 1) {
				previousButton.setEnabled(false);
			}
			// Stepping back always leaves a later page, so Next becomes available again.
			nextButton.setEnabled(true);
			
			ListView listView = (ListView)findViewById(R.id.listView);
	        BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
	        adapter.notifyDataSetChanged();
	        listView.scrollTo(0, 0);

	        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
	        titleTextView.setText("村人一覧(P." + page + ") ※族をタップしてみて");
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resident_list);
        
		// Both helpers are obtained with the asset manager; each one's readable database is opened
		// here, once per activity creation.
		myojiYayoiData = MyojiYayoiData.getInstance(this, this.getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, this.getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		
        // Read once here; the displayed rows and all page arithmetic work on this snapshot for the
        // activity's lifetime.
        itemList = myojiYayoiUserData.getResident();
        
        Button nextButton = (Button)findViewById(R.id.nextButton);
        // Next is only useful with more than one page; exactly 100 rows fits on page 1, so it
        // stays disabled.
        if (itemList.size() <= 100) {
        	nextButton.setEnabled(false);
        } else {
        	nextButton.setEnabled(true);
        }
        
		// Read by getView, which uses the "sex" value to pick the avatar for the player's own
		// family.
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        
        final ListView listView = (ListView)findViewById(R.id.listView);
        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter(){
			@Override
			public int getCount() {
				// The last page returns the remainder, and every other page returns 100. For 250
				// rows, pages 1 and 2 compare 2 with 0 and 1 and return 100, while page 3 compares
				// 2 with 2 and returns 50. For 0 rows, page 1 gives 0 == 0 and returns 0.
				if (((itemList.size() / 100) == (page - 1))) {
					return itemList.size() % 100;
				}
				return 100;
			}
            @Override
            public long getItemId(int position) {
                // Ids are global indices into itemList, using the same offset as getItem and the
                // click handler.
                return position + ((page - 1) * 100);
            }
            @Override
            public Object getItem(int position) {
                return itemList.get(position + ((page - 1) * 100));
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = layoutInflater.inflate(R.layout.resident_list_list, null);
                ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
                ImageView rareImageView = (ImageView)view.findViewById(R.id.rareImageView);

                // Converts the on-page position to the global index, as getItem does.
                Map data = (Map)itemList.get(position + ((page - 1) * 100));
                
                // Any exception while filling the row is caught, and the row is returned as filled
                // so far. This covers a missing key, a non-numeric own_flg or population, or an
                // asset read failure.
                try{
	                // An own_flg of 1 marks the player's own family. A "sex" preference of "0"
	                // gives man50; any other value, including the "" default, gives woman50. Every
	                // other row shows an image decoded from the app's assets.
	                if (Integer.parseInt(data.get("own_flg").toString()) == 1) {
	                	if (settings.getString("sex", "").equals("0")) {
	                		imageView.setImageResource(R.drawable.man50);
	                	} else {
	                		imageView.setImageResource(R.drawable.woman50);
	                	}
	                } else {
	    				// The asset is opened and decoded again for each such row, and the stream
	    				// is closed after the bitmap is set.
	    				InputStream inputStream = getResources().getAssets().open("item/3/73.png");
	                	Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	                    SoftReference softRef = new SoftReference(bitmap);
	                    bitmap = null;
	                	imageView.setImageBitmap((Bitmap)softRef.get());
	                	inputStream.close();
	                }
	                nameTextView.setText(data.get("myoji").toString() + "族");
	                // Formatted with the default locale's number grouping; for example, 12345
	                // becomes "12,345" before the suffix.
	                descriptionTextView.setText(NumberFormat.getNumberInstance().format(Integer.parseInt(data.get("population").toString())) + "人");
	                // The rank comes from getMyojiByKanji for this family name. A rank of 0 or
	                // above 5000 shows the item85 badge, and a rank below 1000 shows item84. A
	                // rank from 1000 to 5000 leaves the badge as the layout defines it.
	                int rank = myojiYayoiData.getMyojiByKanji(data.get("myoji").toString());
	                
	                if (rank == 0 || rank > 5000) {
	                	rareImageView.setImageResource(R.drawable.item85);
	                	rareImageView.setVisibility(View.VISIBLE);
	                } else if (rank < 1000) {
	                	rareImageView.setImageResource(R.drawable.item84);
	                	rareImageView.setVisibility(View.VISIBLE);
	                }
                } catch (Exception e) {}
                
                return view;
            }
	    });
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Same page offset as the adapter, so the tapped row maps to the right family.
            	int itemNumber = position + ((page - 1) * 100);
            	final Map data = (Map)itemList.get(itemNumber);
            	// Each entry's array index is the which value tested in the handler below, so
            	// reordering entries means changing those branches too.
            	CharSequence[] commands = {
            			"族の由来は？",
            			"御守を作る",
            			"族の有名人は？",
            			"族の家系図を作る",
            			"族と相性の良い座席を診断",
            			"気になるあの族との相性",
            			"族の運勢は？"
            			};
            	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
                builder.setTitle(data.get("myoji").toString() + "族")
                .setItems(commands, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// getApplicationInfo throws NameNotFoundException when the package is
                    	// absent, which routes to the store prompt. If the name is empty, the
                    	// app's own launch intent is used. Otherwise SearchResultActivity is
                    	// targeted directly with the name under "myojiKanji" and "eval" set to
                    	// false.
                    	if (which == 0) {
                    		String myojiKanji = data.get("myoji").toString();
                    		PackageManager packageManager = getPackageManager();
                    		try {
                				packageManager.getApplicationInfo("net.myoji_yurai.myojiAndroid", 0);
                		        Intent intent = new Intent();
                		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                		        if (myojiKanji == null || myojiKanji.length() == 0) {
                		        	intent = packageManager.getLaunchIntentForPackage("net.myoji_yurai.myojiAndroid");
                		        } else {
                		        	intent.setClassName("net.myoji_yurai.myojiAndroid", "net.myoji_yurai.myojiAndroid.SearchResultActivity");
                					intent.putExtra("myojiKanji", myojiKanji);
                					intent.putExtra("eval", false);
                		        }
                	            startActivity(intent);
                			} catch (PackageManager.NameNotFoundException e) {
                				confirmMarketMyojiAndroid();
                			}
                    	} else if (which == 1) {
                    		// A second dialog picks the charm type. Choice 0 opens
                    		// MyojiOmamoriActivity and choice 1 opens KamonOmamoriActivity, and
                    		// both receive the family name under "myojiKanji". Any exception while
                    		// building or showing this dialog is ignored.
                    		final String myoji = data.get("myoji").toString();
                    		try {
                				CharSequence[] commands = {
                    					"名字御守", "家紋御守"
                    			};
                				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
                		        builder.setTitle("御守")
                		                .setItems(commands, new DialogInterface.OnClickListener() {
                		                    @Override
                		                    public void onClick(DialogInterface dialog, int which) {
                		                    	if (which == 0) {
                		        					Intent intent = new Intent(ResidentListActivity.this, MyojiOmamoriActivity.class);
                		        					intent.putExtra("myojiKanji", myoji);
                		        					startActivity(intent);
                		                    	} else if (which == 1) {
                		    					Intent intent = new Intent(ResidentListActivity.this, KamonOmamoriActivity.class);
                		    					intent.putExtra("myojiKanji", myoji);
                		    					startActivity(intent);
                		                    }
                		                }
                		        })
                		        .setCancelable(true);
                				builder.create().show();
                    		} catch (Exception e) {
                    			//何もしない
                    		}
                    	} else if (which == 2) {
        					// Items 2 to 6 repeat one pattern. Each checks that its package is
        					// installed, then starts that package's entry activity with NEW_TASK
        					// and MULTIPLE_TASK so it runs in its own task. A missing package
        					// shows the matching store prompt instead.
        					try {
            					PackageManager packageManager = getPackageManager();
            					packageManager.getApplicationInfo("net.myoji_yurai.myojiCelebrity", 0);
        				        Intent intent = new Intent();
        				        intent.setClassName("net.myoji_yurai.myojiCelebrity", "net.myoji_yurai.myojiCelebrity.TopActivity");
        				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        			            startActivity(intent);
        				    } catch (PackageManager.NameNotFoundException e) {
        				    	confirmMarketMyojiCelebrity();
        				    }
                    	} else if (which == 3) {
        					try {
            					PackageManager packageManager = getPackageManager();
            					packageManager.getApplicationInfo("net.myoji_yurai.myojiFamilyTree", 0);
        				        Intent intent = new Intent();
        				        intent.setClassName("net.myoji_yurai.myojiFamilyTree", "net.myoji_yurai.myojiFamilyTree.TopActivity");
        				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        			            startActivity(intent);
        				    } catch (PackageManager.NameNotFoundException e) {
        				    	confirmMarketMyojiFamilyTree();
        				    }
                    	} else if (which == 4) {
        					try {
            					PackageManager packageManager = getPackageManager();
            					packageManager.getApplicationInfo("net.myoji_yurai.myojiSeat", 0);
        				        Intent intent = new Intent();
        				        intent.setClassName("net.myoji_yurai.myojiSeat", "net.myoji_yurai.myojiSeat.TopActivity");
        				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        			            startActivity(intent);
        				    } catch (PackageManager.NameNotFoundException e) {
        				    	confirmMarketMyojiSeat();
        				    }
                    	} else if (which == 5) {
        					try {
            					PackageManager packageManager = getPackageManager();
            					packageManager.getApplicationInfo("net.myoji_yurai.myojiChemistry", 0);
        				        Intent intent = new Intent();
        				        intent.setClassName("net.myoji_yurai.myojiChemistry", "net.myoji_yurai.myojiChemistry.TopActivity");
        				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        			            startActivity(intent);
        				    } catch (PackageManager.NameNotFoundException e) {
        				    	confirmMarketMyojiChemistry();
        				    }
                    	} else if (which == 6) {
        					try {
            					PackageManager packageManager = getPackageManager();
            					packageManager.getApplicationInfo("net.myoji_yurai.myojiOmikuji", 0);
        				        Intent intent = new Intent();
        				        intent.setClassName("net.myoji_yurai.myojiOmikuji", "net.myoji_yurai.myojiOmikuji.MyojiOmikujiActivity");
        				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        			            startActivity(intent);
        				    } catch (PackageManager.NameNotFoundException e) {
        				    	confirmMarketMyojiOmikuji();
        				    }
                    	}
                    }
                })
                .setCancelable(true);
                builder.create().show();
            }
        });
		
		// The adapter and listeners defined above read page only when called, so setting it here
		// before the first layout pass makes the first render start at page 1.
		page = 1;
		
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText("村人一覧(P." + page + ") ※族をタップしてみて");
		
		// Shows the total population from the user data next to the number of distinct families,
		// which is itemList.size().
		int population = myojiYayoiUserData.getPopulation();
		TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
		populationTextView.setText("人口:" + population + "人 族の種類:" + itemList.size());
		
		// The next and previous buttons share page with the adapter through the listeners declared
		// above.
		nextButton.setOnClickListener(nextListener);

		Button previousButton = (Button)findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousListener);
		
        ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
        // These menu listeners are not declared in this class, so they come from
        // TemplateGameMainActivity and behave the same on every screen that extends it.
        menuMainImageButton.setOnClickListener(menuMainListener);
        
        ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);

        ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);

        ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);

        ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);

        ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
        menuBbsImageButton.setOnClickListener(menuBbsListener);
    }
	
	@Override
	public void onStart() {
		// Only delegates to the superclass; there is no resident-list work at start or stop.
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void confirmMarketMyojiAndroid() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        builder.setTitle(R.string.myoji_android_not_installed);
        builder.setMessage(R.string.myoji_android_confirm_goto_market);
        builder.setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
            		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiAndroid");
            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            		startActivity(intent);
                }
            });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
	}
	
	/**
	 * Store prompt for the omikuji package, reached from menu item 6.
	 */
	private void confirmMarketMyojiOmikuji() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        builder.setTitle(R.string.myoji_omikuji_not_installed);
        builder.setMessage(R.string.myoji_omikuji_confirm_goto_market);
        builder.setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
            		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiOmikuji");
            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            		startActivity(intent);
                }
            });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
	}
	
	/**
	 * Store prompt for the chemistry package, reached from menu item 5.
	 */
	private void confirmMarketMyojiChemistry() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        builder.setTitle(R.string.myoji_chemistry_not_installed);
        builder.setMessage(R.string.myoji_chemistry_confirm_goto_market);
        builder.setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
            		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiChemistry");
            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            		startActivity(intent);
                }
            });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
	}
	
	/**
	 * Store prompt for the seat package, reached from menu item 4.
	 */
	private void confirmMarketMyojiSeat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        builder.setTitle(R.string.myoji_seat_not_installed);
        builder.setMessage(R.string.myoji_seat_confirm_goto_market);
        builder.setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
            		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiSeat");
            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            		startActivity(intent);
                }
            });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
	}
	
	/**
	 * Store prompt for the family-tree package, reached from menu item 3.
	 */
	private void confirmMarketMyojiFamilyTree() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        builder.setTitle(R.string.myoji_family_tree_not_installed);
        builder.setMessage(R.string.myoji_family_tree_confirm_goto_market);
        builder.setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
            		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiFamilyTree");
            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            		startActivity(intent);
                }
            });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
	}
	
	/**
	 * Store prompt for the celebrity package, reached from menu item 2.
	 */
	private void confirmMarketMyojiCelebrity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        builder.setTitle(R.string.myoji_celebrity_not_installed);
        builder.setMessage(R.string.myoji_celebrity_confirm_goto_market);
        builder.setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
            		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiCelebrity");
            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            		startActivity(intent);
                }
            });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
	}
}
