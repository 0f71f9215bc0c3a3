/*
 * Generic dialog screen configured entirely through intent extras: static helpers write the keys,
 * and setupViews reads them back to fill the title, message, up to three buttons, an optional
 * craft-result panel and an optional portrait. For text and button resources, 0 means absent. For
 * params, item, character and image ids, -1 means absent. Pressing yes copies the three params and
 * the item id into the result intent, so a caller that used startActivityForResult gets its own
 * values back with RESULT_OK. Any other close leaves RESULT_CANCELED.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogActivity extends CheckableForegroundActivity {
	
	/**
	 * Extra keys shared by the put/get helpers and setupViews. Each must stay unique, or two
	 * settings would overwrite each other.
	 */
	private static final String TAG_PARAM1 = "param.1";
	private static final String TAG_PARAM2 = "param.2";
	private static final String TAG_PARAM3 = "param.3";
	private static final String TAG_CHAR_ID = "char.id";
	private static final String TAG_CHAR_TEXT = "char.text";
	private static final String TAG_TEXT_ID = "text.id";
    private static final String TAG_TEXT_MSG = "text.msg";
	private static final String TAG_POSITIVE_ID = "positive.id";
	private static final String TAG_NEGATIVE_ID = "negative.id";
	private static final String TAG_BACK_ID = "back.id";
	private static final String TAG_ITEM_ID = "item.id";
	private static final String TAG_TITLE_ID = "title.id";
	private static final String TAG_TITLE_MSG = "title.msg";
    private static final String TAG_HTML_FLAG = "flag.html";
	private static final String TAG_IMAGE_ID = "image.id";
	
	/**
	 * Copied from the start intent in setupViews and echoed back on yes; -1 means not supplied.
	 */
	int param1 = -1;
	int param2 = -1;
	int param3= -1;
	int itemId = -1;
	boolean htmlEnabled = false;

    /**
     * Opens a back-only dialog showing one string resource and expects no result.
     */
    public static void showWithTextId(Activity parent, int textId) {
        Intent intent = createBackOnlyIntent(parent);
        putTextId(intent, textId);
        parent.startActivity(intent);
    }

    public static void startForResult(Activity parent, Intent intent, int requestCode) {
        parent.startActivityForResult(intent, requestCode);
    }

	public static void putTextId(Intent dialogIntent, int textId) {
        dialogIntent.putExtra(TAG_TEXT_ID, textId);
    }

	public static void putTextMsg(Intent dialogIntent, String text) {
        dialogIntent.putExtra(TAG_TEXT_MSG, text);
    }

	public static void putTitleId(Intent dialogIntent, int textId) {
        dialogIntent.putExtra(TAG_TITLE_ID, textId);
    }

    public static void putHtmlFlag(Intent dialogIntent, boolean isHtml) {
        dialogIntent.putExtra(TAG_HTML_FLAG, isHtml);
    }
	
	public static void putPositiveId(Intent dialogIntent, int textId) {
        dialogIntent.putExtra(TAG_POSITIVE_ID, textId);
    }
	public static void putNegativeId(Intent dialogIntent, int textId) {
        dialogIntent.putExtra(TAG_NEGATIVE_ID, textId);
    }
	public static void putBackId(Intent dialogIntent, int textId) {
        dialogIntent.putExtra(TAG_BACK_ID, textId);
    }
	/**
	 * Returns -1 when the extra is absent, the same default the other int getters here use.
	 */
	public static int getParam1(Intent dialogIntent) {
        return dialogIntent.getExtras().getInt(TAG_PARAM1, -1);
    }

	public static void putParam1(Intent dialogIntent, int param) {
        dialogIntent.putExtra(TAG_PARAM1, param);
    }
	
	public static int getParam2(Intent dialogIntent) {
        return dialogIntent.getExtras().getInt(TAG_PARAM2, -1);
    }
	public static void putParam2(Intent dialogIntent, int param) {
        dialogIntent.putExtra(TAG_PARAM2, param);
    }
	
	public static int getParam3(Intent dialogIntent) {
        AppUtils.logDebugRaw("getParam3", ":" + dialogIntent.getExtras().getInt(TAG_PARAM3, -1) + "!!!!!!!!!!!!!!!!!!!!!!");
        return dialogIntent.getExtras().getInt(TAG_PARAM3, -1);
    }
	public static void putParam3(Intent dialogIntent, int param) {
        dialogIntent.putExtra(TAG_PARAM3, param);
    }
	
	public static int getCharId(Intent dialogIntent) {
        return dialogIntent.getExtras().getInt(TAG_CHAR_ID, -1);
    }
	public static void putCharId(Intent dialogIntent, int charId) {
        dialogIntent.putExtra(TAG_CHAR_ID, charId);
    }
	public static void putCharText(Intent dialogIntent, String text) {
        dialogIntent.putExtra(TAG_CHAR_TEXT, text);
    }
	public static String getCharText(Intent dialogIntent) {
        return dialogIntent.getExtras().getString(TAG_CHAR_TEXT);
    }
	public static int getItemId(Intent dialogIntent) {
        return dialogIntent.getExtras().getInt(TAG_ITEM_ID, -1);
    }
	public static void putItemId(Intent dialogIntent, int itemId) {
        dialogIntent.putExtra(TAG_ITEM_ID, itemId);
    }
	
	public static int getImageId(Intent dialogIntent) {
        return dialogIntent.getExtras().getInt(TAG_IMAGE_ID, -1);
    }
	
	public static Intent createIntent(Activity activity) {
        return new Intent(
        		activity, 
                DialogActivity.class);
    }
	
	/**
	 * Zero positive and negative ids hide the yes and no buttons, leaving only back, labelled with
	 * the back string.
	 */
	public static Intent createBackOnlyIntent(Activity activity) {
		Intent intent = new Intent(
        		activity, 
                DialogActivity.class);
		putPositiveId(intent, 0);
		putNegativeId(intent, 0);
		putBackId(intent, R.string.button_back);
		return intent;
	}
	
	/**
	 * Same as the back-only intent but relabels the single remaining button to close.
	 */
	public static Intent createCloseIntent(Activity activity) {
		Intent intent = createBackOnlyIntent(activity);
		putBackId(intent, R.string.button_close);
		return intent;
	}

    /**
     * Hides the back button. Yes and no stay visible with their default labels because their ids
     * are left unset.
     */
    public static Intent createMessageIntent(Activity activity, String message) {
        Intent intent = new Intent(
                activity,
                DialogActivity.class);
        putTextMsg(intent, message);
        putBackId(intent, 0);
        return intent;
    }

    /**
     * Same button layout as createMessageIntent, but the text comes from a string resource.
     */
    public static Intent createTextIdIntent(Activity activity, int textId) {
        Intent intent = new Intent(
                activity,
                DialogActivity.class);
        putTextId(intent, textId);
        putBackId(intent, 0);
        return intent;
    }

	private void setupViews() {
		Intent startIntent = getIntent();
		
		param1 = getParam1(startIntent);
		param2 = getParam2(startIntent);
		param3 = getParam3(startIntent);

		// A non-zero title resource wins over the plain title string. An empty or missing title
		// leaves the view's layout text unchanged.
		int titleId = startIntent.getIntExtra(TAG_TITLE_ID, 0);
		String title;
		if (titleId == 0) {
			title = startIntent.getStringExtra(TAG_TITLE_MSG);
		} else {
			title = getString(titleId);
		}
		if ((title != null) && (title.length() != 0)) {
			TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
			textViewTitle.setText(title);
		}
		
		// Same rule as the title: a resource id takes priority over the raw message extra.
		int textId = startIntent.getIntExtra(TAG_TEXT_ID, 0);
        String text;
        if (textId == 0) {
            text = startIntent.getStringExtra(TAG_TEXT_MSG);
        } else {
            text = getString(textId);
        }

        if (text != null) {
            if (getHtmlFlag(startIntent)) {
                // HTML rendering ignores plain line breaks, so each newline becomes a br tag to
                // keep the line layout; "a\nb" then renders on two lines.
                text = text.replaceAll("\n", "<br>");

                TextView textViewMessage = (TextView) findViewById(R.id.textViewDialogMessage);
                textViewMessage.setText(Html.fromHtml(text));
                AppUtils.logDebugObject(this, "normal:" + text);
                AppUtils.logDebugObject(this, "html  :" + Html.fromHtml(text));
            } else {
                TextView textViewMessage = (TextView) findViewById(R.id.textViewDialogMessage);
                textViewMessage.setText(text);
            }
        }

        TextView buttonView = (TextView)findViewById(R.id.buttonYes);
        // An absent extra shows the default yes label, while an explicit 0 hides the button. The
        // back button below defaults to 0, so it is hidden unless set.
        int buttonTextId = startIntent.getIntExtra(TAG_POSITIVE_ID, R.string.button_yes);
        if (buttonTextId == 0) {
        	buttonView.setVisibility(View.GONE);
        } else {
        	buttonView.setText(getString(buttonTextId));
        }

        buttonView = (TextView)findViewById(R.id.buttonNo);
        buttonTextId = startIntent.getIntExtra(TAG_NEGATIVE_ID, R.string.button_no);
        if (buttonTextId == 0) {
        	buttonView.setVisibility(View.GONE);
        } else {
        	buttonView.setText(getString(buttonTextId));
        }

        buttonView = (TextView)findViewById(R.id.buttonBack);
        buttonTextId = startIntent.getIntExtra(TAG_BACK_ID, 0);
        if (buttonTextId == 0) {
        	buttonView.setVisibility(View.GONE);
        } else {
        	buttonView.setText(getString(buttonTextId));
        }
		
        // Hidden first, so the panel only appears when CraftRecipes fills it for a supplied item
        // id.
        ViewGroup viewGroupItem = (ViewGroup)findViewById(R.id.linearLayoutItemDetail);
		viewGroupItem.setVisibility(View.GONE);
		itemId = getItemId(startIntent);
		
		if (itemId != -1) {
			// param3 becomes a boolean here: any non-zero value passes true.
			CraftRecipes.showCraftResult(this, R.id.linearLayoutItemDetail, getParam1(startIntent), getParam2(startIntent), itemId, getParam3(startIntent) != 0);
		}
		
        // Stays GONE unless a portrait is found by character id or an image id is given. The image
        // id is applied second, so it replaces a character portrait when both are set.
        int visibleValue = View.GONE;
		int charId = getCharId(startIntent);
		if (charId != -1) {
			PartyMember member = PartyManager.findByUniqueId(this, charId);
			if (member != null) {
				ImageView imageEntry = (ImageView)findViewById(R.id.imageViewChar);
				imageEntry.setImageBitmap(member.getPortraitBitmap(this));
				visibleValue = View.VISIBLE;
			}
		}
		
		int imageId = getImageId(startIntent);
		if (imageId != -1) {
			ImageView imageEntry = (ImageView)findViewById(R.id.imageViewChar);
			imageEntry.setImageResource(imageId);
			visibleValue = View.VISIBLE;
		}
		
		if (visibleValue == View.VISIBLE) {
			// The text beside the portrait is only set when the portrait frame will be shown.
			String charText = getCharText(startIntent);
			TextView textViewMessage = (TextView)findViewById(R.id.textViewMessage);
			textViewMessage.setText(charText);

            // Hide if no text.
            if (text == null) {
                // With a portrait but no message, the empty message scroll area is removed so only
                // the character part remains.
                View scrollViewDialog = findViewById(R.id.scrollViewDialog);
                scrollViewDialog.setVisibility(View.GONE);
            }
		}

		View frameLayoutChar = findViewById(R.id.parts_char);
		frameLayoutChar.setVisibility(visibleValue);
		
        // This screen never uses the edit box or the check box in the layout, so both are always
        // hidden.
        View editTextEdit = findViewById(R.id.editTextEdit);
        editTextEdit.setVisibility(View.GONE);

        View checkBox = findViewById(R.id.checkBox);
        checkBox.setVisibility(View.GONE);

		// Any close other than yes reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// implements OnClickListener
	@Override
	public void onClick(View view) {
		if (!checkForeground()) return;
		
		switch (view.getId()) {
		case R.id.buttonYes:
			{
				Intent result = new Intent();
				putParam1(result, param1);
				putParam2(result, param2);
				putParam3(result, param3);
				// The item id is only added when one was supplied, so a caller reading it with
				// getItemId still sees -1 otherwise.
				if (itemId != -1) {
					putItemId(result, itemId);
				}
				setResult(Activity.RESULT_OK, result);
			}
			finish();
			break;
		case R.id.buttonNo:
		case R.id.buttonBack:
			finish();
			break;
		default:
			super.onClick(view);
			break;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Override of Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.logDebugRaw("DialogActivity", "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
		
		// Closes at once, before any view setup, when game state has not been initialized.
		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		setupViews(); 
	}

    /**
     * Defaults to false, so messages show as plain text unless the flag is set.
     */
    public static boolean getHtmlFlag(Intent startIntent) {
        return startIntent.getExtras().getBoolean(TAG_HTML_FLAG, false);
    }
}
