/*
 * Stores preferences in EncryptedPreferences behind a content provider, so several processes can
 * read and write one store through the content resolver. The nested MultiProcessSharedPreferences
 * client builds URIs whose path segments carry the operation and its flags. The provider's query
 * and insert read those same segments by position, so both sides must keep the same order. Large
 * strings are split on both paths: the editor sends slices of at most 153000 characters, which the
 * provider gathers in a "_TEMP" key. Query returns strings in rows of at most 1800000 characters,
 * and the client getters join them again.
 */
package com.ralnora.lockmeout.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnora.lockmeout.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreferencesProvider extends ContentProvider {
	final static String TAG = "LockMeOut.PreferencesProvider";
	public static String authority;
	public static Uri baseUri;

	/**
	 * Resolves the authority from resources on first use, so client calls work even when onCreate
	 * has not set baseUri in this process.
	 */
	private static Uri getBaseUri(Context context) {
		if (baseUri == null) {initAuthority(context);}
		return baseUri;
	}
	private static Uri getContainsUri(Context context, String prefName) {
		return getBaseUri(context).buildUpon().appendPath("contains").appendPath(prefName).build();
	}
	private static Uri getSingleUri(Context context, String prefName, String type) {
		return getBaseUri(context).buildUpon().appendPath("single").appendPath(prefName).appendPath(type).build();
	}

	/**
	 * The path is prefName/encrypted/chunked/first/last, with each flag written as "true" or
	 * "false"; insert reads them back as segments 0 to 4.
	 */
	private static Uri getInsertUri(Context context, String prefName, boolean encrypted, boolean chunked, boolean first, boolean last) {
		return getBaseUri(context).buildUpon().appendPath(prefName).appendPath(encrypted ? "true" : "false").appendPath(chunked ? "true" : "false").appendPath(first ? "true" : "false").appendPath(last ? "true" : "false").build();
	}
	/**
	 * The changed keys are packed as a JSON array into one path segment after prefName; for
	 * example, keys a and b give base/prefName/["a","b"] before Uri encoding.
	 */
	private static Uri getNotifyUri(Context context, String prefName, List<String> keys) {
		String keysString = new com.google.gson.Gson().toJsonTree(keys).toString();
		return getBaseUri(context).buildUpon().appendPath(prefName).appendPath(keysString).build();
	}
	/**
	 * Each call goes through the content resolver. A getter falls back to its default when the
	 * provider returns a null cursor, which it does for keys it does not hold.
	 */
	public static class MultiProcessSharedPreferences{
		final String TAG = PreferencesProvider.TAG + "." + "MultiProcessSharedPreferences";
		private final Context context;
		public MultiProcessSharedPreferences(Context context) {this.context = context;}

		/**
		 * The provider answers with one row when the key exists and with a null cursor otherwise,
		 * so any non-empty cursor means the key is present.
		 */
		public boolean contains(String prefName) {
			Cursor cursor = context.getContentResolver().query(getContainsUri(context, prefName), null, null, null, null);
			boolean contains = cursor != null && cursor.getCount() != 0;
			if (cursor != null) {cursor.close();}
			return contains;
		}

		public MultiProcessSharedPreferencesEditor createEditor(String prefName) {
			return new MultiProcessSharedPreferencesEditor(context, prefName);
		}
		/**
		 * With no argument, the editor uses this class's TAG as prefName. prefName only reaches
		 * the insert URI, where the provider uses it to build the change notification URI.
		 */
		public MultiProcessSharedPreferencesEditor edit() {return createEditor(TAG);}
		public MultiProcessSharedPreferencesEditor edit(String prefName) {return createEditor(prefName);}

		/**
		 * Collects puts in pendingValues until commit, and nothing reaches the provider before
		 * then.
		 */
		public static class MultiProcessSharedPreferencesEditor {
			private final String TAG = PreferencesProvider.TAG + "." + "MultiProcessSharedPreferences" + "." + "Editor";
			private final String prefName;
			private final Context context;
			private final ContentValues pendingValues;
			private MultiProcessSharedPreferencesEditor(Context context, String prefName) {
				this.context = context;
				this.pendingValues = new ContentValues();
				this.prefName = prefName;
			}
			private void insertValues(Context context, ContentValues contentValues, boolean encrypted, boolean chunked, boolean first, boolean last) {
				try {
					Uri insertResult = context.getContentResolver().insert(getInsertUri(context, prefName, encrypted, chunked, first, last), contentValues);
					if (insertResult == null) {
						Utils.logError(TAG, "insertValues() - insert() call FAILED! contentValues: " + contentValues);
						Toast.makeText(context, "insert() call failed!", Toast.LENGTH_LONG).show();
					}
				} catch (IllegalArgumentException ex) {
					Utils.logError(TAG, "commit: IllegalArgumentException " + ex);
				}
			}
			/**
			 * Strings longer than the limit are sent alone in slices, and shorter strings are
			 * grouped into batches. Every key already delivered through a chunked insert is
			 * replaced in pendingValues by a placeholder. The final non-chunked insert then
			 * carries those placeholders, all non-string values and the last partial batch, whose
			 * strings are still in pendingValues.
			 */
			private void commitValues(boolean encrypted) {
				if (pendingValues.size() == 0) {
					Utils.logWarning(TAG, "commit() called with nothing to commit, returning!");
					return;
				}

				int bytesLimit = 153000; // maximum number of characters sent per insert() call
				// Iterating over a copy lets the loop overwrite entries of pendingValues with
				// placeholders without changing the set being iterated.
				ContentValues valuesTemp = new ContentValues(pendingValues);
				ContentValues subValues = new ContentValues();
				ContentValues chunkValues = new ContentValues();
				int subValuesLength = 0;
				Set<String> valueKeys = valuesTemp.keySet();
				for (String key : valueKeys) {
					Object value = valuesTemp.get(key);
					if (value instanceof String) {
						int length = ((String) value).length();
						// For example, a 400000-character value from putAllEncrypted goes out as
						// slices of 153000 (first=true) and 153000, followed by a 94000-character
						// remainder.
						if (length > bytesLimit) {
							String remaining;
							// Values from commit() are encrypted before slicing, so every slice is
							// ciphertext and is sent with encrypted=true; values from
							// putAllEncrypted are sliced as given.
							if (!encrypted) {
								remaining = new EncryptedPreferences(context.getApplicationContext()).encrypt((String) value);
							} else {
								remaining = (String) value;
							}
							boolean first = true;
							while (remaining.length() > bytesLimit) {
								chunkValues.put(key, remaining.substring(0, bytesLimit));
								insertValues(context, chunkValues, true, true, first, false);
								chunkValues.clear();
								remaining = remaining.substring(bytesLimit);
								first = false;
							}
							if (!remaining.isEmpty()) {
								chunkValues.put(key, remaining);
								// When this long string is the only pending key, its last slice
								// goes out with last=true. The provider then writes the joined
								// value straight to the real key and notifies, so no final insert
								// is needed.
								if (pendingValues.size() == 1) {
									insertValues(context, chunkValues, true, true, false, true);
									pendingValues.clear();
									return;
								} else {
									insertValues(context, chunkValues, true, true, false, false);
									chunkValues.clear();
								}
							}
							// In the final insert, this placeholder tells the provider to take the
							// value gathered in the temp key.
							pendingValues.put(key, "PLACEHOLDER_completeInTempKey");
						} else if (subValuesLength + length > bytesLimit) {
							insertValues(context, subValues, encrypted, true, true, false);
							for (String keyToComplete : subValues.keySet()) {
								pendingValues.put(keyToComplete, "PLACEHOLDER_completeInTempKey");
							}
							subValues.clear();
							subValuesLength = 0;

							subValues.put(key, (String) value);
							subValuesLength += length;
						} else {
							subValues.put(key, (String) value);
							subValuesLength += length;
						}
					}
				}
				// This final insert is non-chunked. last is true only for commit(), so a
				// putAllEncrypted commit sends no change notification from this insert.
				insertValues(context, pendingValues, encrypted, false, false, !encrypted);
				pendingValues.clear();
			}
			public void commit() {commitValues(false);}
			/**
			 * Runs synchronously, the same as commit.
			 */
			public void apply() {commit();}
			public void putAllEncrypted(Map<String, String> values) {
				Utils.logDebug(TAG, "putAllEncryptedValuesAndCommit()");
				// Sends earlier puts through commit() first, so they are not sent with
				// encrypted=true along with the values below.
				if (pendingValues.size() > 0) {
					Utils.logDebug(TAG, "Forcing a commit for un-committed values before committing all encrypted values");
					commit();
				}
				for (String key : values.keySet()) {
					pendingValues.put(key, values.get(key));
				}
				commitValues(true);
			}
			/**
			 * Deletes every stored entry through the provider, whatever the editor's prefName;
			 * pendingValues is left untouched.
			 */
			public void clear() {
				Utils.logDebug(TAG, "clearAndCommit()");
				try {
					context.getContentResolver().delete(getBaseUri(context), null, null);
				} catch (IllegalArgumentException ex) {Utils.logError(TAG, "clear(): IllegalArgumentException " + ex.toString());}
			}
			public MultiProcessSharedPreferencesEditor putBoolean(String key, boolean value) {
				pendingValues.put(key, value);
				return this;
			}
			public MultiProcessSharedPreferencesEditor putInt(String key, int value) {
				pendingValues.put(key, value);
				return this;
			}
			public MultiProcessSharedPreferencesEditor putLong(String key, long value) {
				pendingValues.put(key, value);
				return this;
			}
			public MultiProcessSharedPreferencesEditor putString(String key, String value) {
				pendingValues.put(key, value);
				return this;
			}
			/**
			 * On commit, a null value makes the provider remove the key.
			 */
			public MultiProcessSharedPreferencesEditor putNull(String key) {
				pendingValues.putNull(key);
				return this;
			}
			public MultiProcessSharedPreferencesEditor remove(String key) {return putNull(key);}
			public MultiProcessSharedPreferencesEditor removeKey(String key) {return putNull(key);}
		}

		/**
		 * Returns every key the store holds, each read back through the provider's "encrypted"
		 * query, so the map holds strings only.
		 */
		public Map getAll() {
			HashMap<String, String> map = new HashMap<>();
			EncryptedPreferences encryptedPreferences = new EncryptedPreferences(context.getApplicationContext());
			for (String key : encryptedPreferences.getAll().keySet()) {
				map.put(key, readEncrypted(key));
			}
			return map;
		}
		/**
		 * Joins all rows of the cursor, because the provider splits long strings across rows;
		 * returns null when the key is absent.
		 */
		private String readEncrypted(String prefName) {
			String valueString = null;
			Cursor cursor = context.getContentResolver().query(getSingleUri(context, prefName, "encrypted"), null, null, null, null);
			if (cursor == null) {return null;}
			if (cursor.moveToFirst()) {
				valueString = cursor.getString(0);
				if (cursor.getCount() > 1) { while (cursor.moveToNext()) { valueString = valueString.concat(cursor.getString(0)); } }
			}
			cursor.close();
			return valueString;
		}

		/**
		 * Joins rows like readEncrypted, but asks for the stored string without decryption.
		 */
		public String getString(String prefName, String defaultValue) {
			String valueString = defaultValue;
			String[] selectionArgs = {"0"};
			Cursor cursor = context.getContentResolver().query(getSingleUri(context, prefName, "string"), selectionArgs, null, null, null);
			if (cursor == null) { return defaultValue; }
			if (cursor.moveToFirst()) {
				valueString = cursor.getString(0);
				if (cursor.getCount() > 1) {
					while (cursor.moveToNext()) {
						valueString = valueString.concat(cursor.getString(0));
					}
				}
			}
			cursor.close();
			return valueString;
		}

		public long getLong(String prefName, long defaultValue) {
			long value = defaultValue;
			Cursor cursor = context.getContentResolver().query(getSingleUri(context, prefName, "long"), null, null, null, null);
			if (cursor == null) { return defaultValue; }
			if (cursor.moveToFirst()) { value = cursor.getLong(0); }
			cursor.close();
			return value;
		}

		public int getInt(String prefName, int defaultValue) {
			int value = defaultValue;
			Cursor cursor = context.getContentResolver().query(getSingleUri(context, prefName, "integer"), null, null, null, null);
			if (cursor == null) { return defaultValue; }
			if (cursor.moveToFirst()) { value = cursor.getInt(0); }
			cursor.close();
			return value;
		}

		/**
		 * The provider encodes booleans as 1 or 0.
		 */
		public boolean getBoolean(String prefName, boolean defaultValue) {
			boolean value = defaultValue;
			Cursor cursor = context.getContentResolver().query(getSingleUri(context, prefName, "boolean"), null, null, null, null);
			if (cursor == null) { return defaultValue; }
			if (cursor.moveToFirst()) { value = cursor.getInt(0) > 0; }
			cursor.close();
			return value;
		}
	}

	private static void initAuthority(Context context) {
		authority = context.getString(R.string.sharedprefsprovider_authorities);
		baseUri = Uri.parse("content://" + authority);
	}

	/**
	 * The path is type/key/..., where type is "single" or "contains"; the cursor has one column
	 * named after the key, and its rows hold the value.
	 */
	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		MatrixCursor matrixCursor;
		MatrixCursor.RowBuilder rb;
		EncryptedPreferences encryptedPreferences;
		String queryType = uri.getPathSegments().get(0);
		String prefName = uri.getPathSegments().get(1);
		matrixCursor = new MatrixCursor(new String[] {prefName});
		rb = matrixCursor.newRow();
		encryptedPreferences = new EncryptedPreferences(getContext().getApplicationContext());
		switch (queryType) {
			case "single":
				// Returning a null cursor for a missing key is what makes the client getters
				// return their default.
				if (!encryptedPreferences.contains(prefName)) {return null;}
				String valueType = uri.getPathSegments().get(2);
				boolean decrypt = false;
				// "encrypted" reads the stored value through decrypt and then returns it like a
				// string.
				if (valueType.equals("encrypted")) {
					decrypt = true;
					valueType = "string";
				}
				switch (valueType) {
					case "long":
						rb.add(encryptedPreferences.getLong(prefName, 0));
						break;
					case "integer":
						rb.add(encryptedPreferences.getInt(prefName, 0));
						break;
					case "boolean":
						rb.add(encryptedPreferences.getBoolean(prefName, false) ? 1 : 0);
						break;
					case "float":
						rb.add(encryptedPreferences.getFloat(prefName, 0.0F));
						break;
					case "string":
						String valueString;
						if (decrypt)
							valueString = encryptedPreferences.decrypt(prefName);
						else
							valueString = encryptedPreferences.getString(prefName, "");

						// Long strings are split across rows of 1800000 characters, with newRow
						// starting each new row. For example, 4000000 characters give rows of
						// 1800000, 1800000 and 400000, which the client concatenates in order.
						if (valueString.length() > 1800000) {
							while (valueString.length() > 1800000) {
								rb.add(valueString.substring(0, 1800000));
								rb = matrixCursor.newRow();
								valueString = valueString.substring(1800000);
							}
							if (!valueString.isEmpty()) {rb.add(valueString);}
						} else {
							rb.add(valueString);
						}
						break;
				}
				break;
			// Answers with one row holding 1, or with null when the key is absent, to match the
			// client's contains check.
			case "contains":
				if (encryptedPreferences.contains(prefName)) {
					rb.add(1);}
				else {
					return null;}
				break;
			default:
				throw new IllegalArgumentException("Unsupported query type " + uri);
		}
		return matrixCursor;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return "vnd.android.cursor.item/vnd." + authority + ".item";
	}

	@Override
	public boolean onCreate() {
		Utils.logDebug(TAG, "onCreate()");
		if (baseUri == null) { initAuthority(getContext().getApplicationContext()); }
		return true;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
		if (contentValues == null) {
			Utils.logWarning(TAG, "insert() - contentValues are null, not inserting!");
			return null;
		}
		EncryptedPreferences encryptedPreferences = new EncryptedPreferences(getContext().getApplicationContext());
		EncryptedPreferences.EncryptedPreferencesEditor editor = encryptedPreferences.edit();
		String prefName = uri.getPathSegments().get(0);
		boolean chunked = uri.getPathSegments().get(2).equals("true");
		boolean last = uri.getPathSegments().get(4).equals("true");
		for(Map.Entry<String, Object> entry : contentValues.valueSet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value == null) {
				editor.remove(key);
			} else if (value instanceof String) {
				boolean encrypted = uri.getPathSegments().get(1).equals("true");
				boolean newTempKey = false;
				// Matters only in a non-chunked insert, where it marks a key whose value earlier
				// chunked inserts gathered in its temp key.
				if (value.equals("PLACEHOLDER_completeInTempKey")) {
					newTempKey = true;
				}
				// Each key gathers its chunks in its own temp key, named the key plus "_TEMP".
				String keyToUse = key.concat("_TEMP");
				String valueString = (String) value;
				// Appends this slice to what the temp key already holds. For example, slices "ab"
				// then "cd" of one key leave "abcd" in the temp key; a slice with last=true moves
				// the joined value to the real key and drops the temp key.
				if (chunked) {
					String previousValue;
					if (encrypted) {
						previousValue = encryptedPreferences.decrypt(keyToUse);
					} else {
						previousValue = encryptedPreferences.getString(keyToUse, "");
					}
					// A first slice must start from empty, so any text left in the temp key is
					// dropped rather than prepended.
					if (uri.getPathSegments().get(3).equals("true") && !previousValue.isEmpty()) {
						Utils.logWarning(TAG, "Value in temp key is not empty for the first or only chunk! Clearing leftover value.");
						previousValue = "";
					}
					valueString = previousValue.concat(valueString);
					if (last) {editor.remove(keyToUse);}
					else {key = keyToUse;}
				} else if (newTempKey) {
					// the complete value was collected in the temp key by earlier chunks
					valueString = encryptedPreferences.decrypt(keyToUse);
					editor.remove(keyToUse);
				}
				// Encrypted values and completed placeholders are stored through
				// putEncryptedString. Everything else, and a temp key always, goes through
				// putString, so decrypt() of a temp key returns the ciphertext collected so far:
				// slices as they came, a plain batched value encrypted first.
				if ((encrypted || newTempKey) && !key.equals(keyToUse)) {
					editor.putEncryptedString(key, valueString);
				} else {
					editor.putString(key, encrypted || !chunked ? valueString : encryptedPreferences.encrypt(valueString));
				}
			} else if (value instanceof Boolean) {
				// In chunked inserts, the editor in this file only puts strings.
				if (chunked) {key = key.concat("_TEMP");}
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Long) {
				if (chunked) {key = key.concat("_TEMP");}
				editor.putLong(key, (Long) value);
			} else if (value instanceof Integer) {
				if (chunked) {key = key.concat("_TEMP");}
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Float) {
				if (chunked) {key = key.concat("_TEMP");}
				editor.putFloat(key, (Float) value);
			} else {
				throw new IllegalArgumentException("Unsupported type " + uri);
			}
		}
		editor.commit();
		// A notification goes out once per commit, after the insert that ends it. It lists only
		// this insert's keys, which for a final insert include the placeholder keys.
		if (last) {
			ArrayList<String> changedPrefKeys = new ArrayList<String>(contentValues.keySet());
			getContext().getContentResolver().notifyChange(getNotifyUri(getContext(), prefName, changedPrefKeys), null);
		}
		return uri;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings) {
		// Clears the whole store whatever the URI and arguments, and always reports 0 rows.
		new EncryptedPreferences(getContext().getApplicationContext()).edit().clear().commit();
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
		throw new UnsupportedOperationException();
	}
}
