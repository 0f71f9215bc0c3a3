/*
 * Provides a base for character screens, passing a party id through the "party_id" intent extra.
 * getPartyIdOrDefault falls back to the given default when the intent or its extras are null, and
 * getPartyId uses 0 as that default. getCharacter resolves the id through
 * PartyManager.findByUniqueId and returns null only for an explicit -1.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;

public class CharActivity extends CheckableForegroundActivity
{
    private static final String KEY_PARTY_ID = "party_id";

    protected PartyMember character;

    public static int getPartyId(Intent data)
    {
        return getPartyIdOrDefault(data, 0);
    }

    public static void setPartyId(Intent intent, int partyId)
    {
        intent.putExtra(KEY_PARTY_ID, partyId);
    }

    public static int getPartyIdOrDefault(Intent data, int defaultPartyId)
    {
        if (data == null)
        {
            return defaultPartyId;
        }

        if (data.getExtras() == null)
        {
            return defaultPartyId;
        }

        return data.getExtras().getInt(KEY_PARTY_ID, defaultPartyId);
    }

    public PartyMember getCharacter(Intent data)
    {
        int partyId = getPartyId(data);

        // A missing extra yields 0 rather than -1, so only an explicit -1 returns null here.
        if (partyId == -1)
        {
            return null;
        }
        else
        {
            return PartyManager.findByUniqueId(this, partyId);
        }
    }
}
