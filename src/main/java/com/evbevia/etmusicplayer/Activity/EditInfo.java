package com.evbevia.etmusicplayer.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.tagedit.AlbumArtDialog;
import com.evbevia.etmusicplayer.tagedit.ArtistInfoDialog;
import com.evbevia.etmusicplayer.tagedit.SongInfoDialog;
import com.evbevia.etmusicplayer.tagging.UriPathResolver;

/**
 * Tag editing of the files in AppState.selectedPaths: the song form for AppState.editKind 1,
 * the album form for 2 and the artist form for 3. The picture the user picks in a form comes back
 * here and is handed to it.
 */
public class EditInfo extends AppCompatActivity {

    private Fragment form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);
        int kind = AppState.getInstance().editKind;
        form = kind == 2 ? new AlbumArtDialog() : kind == 3 ? new ArtistInfoDialog() : new SongInfoDialog();
        getSupportFragmentManager().beginTransaction().replace(R.id.edit_info_container, form).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff) != 1 || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        String path = UriPathResolver.getPath(this, uri);
        if (form instanceof SongInfoDialog) {
            ((SongInfoDialog) form).setArt(uri, null, path);
        } else if (form instanceof AlbumArtDialog) {
            ((AlbumArtDialog) form).setAlbumArt(uri, null, path);
        }
    }
}
