/*
 * Pages through a task's attached files, showing type 0 as a zoomable image and any other type as
 * a voice player with play, pause, stop and a seek bar. instantiateItem builds each page from the
 * file stored under the app files directory at "files/<guid>". For audio it keeps a MediaPlayer
 * per position in mPlayers, which destroyItem releases when the pager drops the page. A single
 * playing flag is shared by every page and gates the 100 ms progress updater. stopMedia lets the
 * host clear that flag when leaving a page.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cylaro.CMFile;

import data.Fonts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import other.Functions;

import ru.belmetro.ctrlmanager.R;

import views.TouchImageView;

public class ViewPagerFilesAdapter extends PagerAdapter {

	Context context;
	ArrayList<CMFile> files;
	/**
	 * One slot per file, indexed by page position; a slot is null until its voice page is
	 * instantiated and again after it is destroyed.
	 */
	MediaPlayer[] mPlayers;
	/**
	 * Shared across all voice pages rather than kept per player.
	 */
	boolean playing = false;
	boolean incoming;
	
	public ViewPagerFilesAdapter(Context _context, ArrayList<CMFile> _files){
		files = _files;
		mPlayers = new MediaPlayer[files.size()];
		context = _context;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The player of a voice page goes with its view; instantiateItem makes a new one.
		container.removeView((View)object);
		if (mPlayers[position] != null) {
			mPlayers[position].release();
			mPlayers[position] = null;
		}
	}

	@Override
	public int getCount() {
		// One page per file in the list given to the constructor.
		return files.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The 10dp right margin keeps neighbouring pages visually apart while swiping.
		lp.setMargins(0, 0, Functions.fromDpToPixels(context, 10), 0);
		View output;
		if (files.get(position).getType()==0) {
			TouchImageView iv = new TouchImageView(context);
			// BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves
			// the image view empty.
			Bitmap bm = BitmapFactory.decodeFile(new File(context.getFilesDir(), "files/"+files.get(position).getGuid()).getAbsolutePath());
			iv.setImageBitmap(bm );
			iv.setId(12321);
			iv.setLayoutParams(lp);
			output = iv;
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			RelativeLayout voiceCell = (RelativeLayout) inflater.inflate(R.layout.play_voice, container, false);
			
			final TextView textCurrent = (TextView) voiceCell.findViewById(R.id.text_progress);
			final TextView textLength = (TextView) voiceCell.findViewById(R.id.text_voicelength);
			textCurrent.setTypeface(Fonts.getInstance(context).getRegularFont());
			textLength.setTypeface(Fonts.getInstance(context).getRegularFont());
			mPlayers[position] = new MediaPlayer();
			try {
				File audio = new File(context.getFilesDir(), "files/"+files.get(position).getGuid());				
				
				mPlayers[position].setDataSource(audio.getAbsolutePath());
				mPlayers[position].setVolume(100, 100); 
				// prepare() is synchronous, so the duration is available right after for the seek
				// bar and length label.
				mPlayers[position].prepare();
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {				
				e.printStackTrace();
			} catch (IllegalStateException e) {				
				e.printStackTrace();
			} catch (IOException e) {			
				e.printStackTrace();
			}
	
			final ImageView ivPlayPause = (ImageView) voiceCell.findViewById(R.id.image_playpause);
			final ImageView ivStop = (ImageView) voiceCell.findViewById(R.id.image_stop);
			final SeekBar seekBar = (SeekBar) voiceCell.findViewById(R.id.seek_bar);				
			// The seek bar's max is the duration in milliseconds, so progress values map directly
			// to playback positions.
			seekBar.setMax(mPlayers[position].getDuration());
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags seek the player; the updater's setProgress calls arrive with
					// fromUser false and do not loop back into seekTo.
					if ((mPlayers[position]!=null)&&(fromUser)){
						
						mPlayers[position].seekTo(progress);
					}
					
				}
			});
			final Handler handler = new Handler();
			final Runnable progressUpdater = new Runnable() {

				@Override
				public void run() {
					// Updates run only while playing, e.g. a position of 65400 ms gives 65 s and
					// the label "01:05". The runnable reposts itself every 100 ms until
					// removeCallbacks cancels it.
					if ((mPlayers[position]!=null)&&(playing)) {
						int currentPosition = mPlayers[position].getCurrentPosition();
						seekBar.setProgress(currentPosition);
						textCurrent.setText(getTextFromSeconds(currentPosition/1000));
					}
					handler.postDelayed(this, 100);
					
				}
			};
			ivStop.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					playing = false;
					ivStop.setVisibility(View.GONE);
					ivPlayPause.setImageResource(R.drawable.playvoice);
					mPlayers[position].pause();
					// Pause followed by seekTo(0) serves as stop, so a later start plays from the
					// beginning.
					mPlayers[position].seekTo(0);
					seekBar.setProgress(0);
					textCurrent.setText("00:00");
					handler.removeCallbacks(progressUpdater);
				}
			});
			
			
			
			
			ivStop.setVisibility(View.GONE);
			ivPlayPause.setOnClickListener(new View.OnClickListener() {	
				
				@Override
				public void onClick(View v) {
					if (playing){
						playing = false;
						ivPlayPause.setImageResource(R.drawable.pausevoice);
						mPlayers[position].pause();
						handler.removeCallbacks(progressUpdater);

					} else {
						playing = true;
						ivPlayPause.setImageResource(R.drawable.playvoice);
						ivStop.setVisibility(View.VISIBLE);
						mPlayers[position].start();
						// Running the updater directly refreshes the display at once and starts
						// the 100 ms repost cycle.
						progressUpdater.run();
					}
				}
			});
			ivPlayPause.setTag(position);
			mPlayers[position].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Completion resets the page the same way as the stop button, including
					// cancelling the updater.
					playing = false;
					ivStop.setVisibility(View.GONE);
					ivPlayPause.setImageResource(R.drawable.playvoice);					
					mPlayers[position].pause();
					mPlayers[position].seekTo(0);
					seekBar.setProgress(0);
					textCurrent.setText("00:00");
					handler.removeCallbacks(progressUpdater);
				}
			});
			
			
			// Whole seconds are used, e.g. 125900 ms gives 125 and the label "/02:05".
			int seconds = mPlayers[position].getDuration() / 1000;
			
			textLength.setText("/"+getTextFromSeconds(seconds));
			textCurrent.setText("00:00");
			output = voiceCell;
		}
		container.addView(output);

		return output;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so identity comparison is
		// enough.
		return (view==object);
	}

	
	/**
	 * Formats seconds as mm:ss with zero padding. Minutes are not capped, e.g. 6000 gives
	 * "100:00".
	 */
	private String getTextFromSeconds(int time){
		String ans;
		if (time / 60 < 10) 
			ans = "0"+time / 60+":";
		else
			ans = (time / 60)+":";
		if (time % 60 < 10) 
			ans+="0"+time % 60;
		else
			ans+=time % 60;
		return ans;
	}
	
	public void stopMedia(int pos) {
		// Acts only while something is playing. It clears the shared flag, which stops the
		// progress updates, and seeks the given player to its end instead of pausing it.
		if (playing){
			playing = false;
			if (mPlayers[pos]!=null)
				mPlayers[pos].seekTo(mPlayers[pos].getDuration());
		}
	}
	
	public void reloadImage(int position) {
		
	}

}
