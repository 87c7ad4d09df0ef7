/*
 * Plays the bundled notification sounds. playNewOrder reads the chosen index from the private
 * qromosun preferences, while playSound plays whatever index it is given. Both map the index to a
 * raw resource and release each MediaPlayer when playback completes.
 */
package it.alsanor.qromo.jsfunctions

import android.content.Context
import android.media.MediaPlayer
import it.alsanor.qromo.R

class SoundFunctions (private val mContext: Context){

    /**
     * Stored index that means no sound. Only playNewOrder checks it, so playSound(10) falls to the
     * else branch and plays sound0.
     */
    private val noneSoundIndex: Int = 10

    fun playNewOrder(){
        val sharedPref = mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        // Defaults to 0, which plays sound0, when nothing has been saved.
        val soundIndex = sharedPref.getInt("sound", 0)
        if(soundIndex != noneSoundIndex) {
            // create returns null when the resource cannot be prepared, and then nothing plays.
            val mediaPlayer = MediaPlayer.create(mContext, getSoundFromIndex(soundIndex))
            if (mediaPlayer != null) {
                mediaPlayer.start()  // no need to call prepare(); create() does that for you
            }
            // Each call makes its own player, so overlapping calls play together, and each player
            // is freed when it finishes.
            mediaPlayer?.setOnCompletionListener {
                mediaPlayer.release()
            }
        }
    }

    fun playSound(soundIndex: Int){
        val mediaPlayer = MediaPlayer.create(mContext, getSoundFromIndex(soundIndex))
        if (mediaPlayer != null) {
            mediaPlayer.start()  // no need to call prepare(); create() does that for you
        }
        mediaPlayer?.setOnCompletionListener {
            mediaPlayer.release()
        }
    }

    /**
     * Any index outside 0..9 maps to sound0.
     */
    private fun getSoundFromIndex(index: Int): Int{
        return when (index) {
            1 -> R.raw.sound1
            2 -> R.raw.sound2
            3 -> R.raw.sound3
            4 -> R.raw.sound4
            5 -> R.raw.sound5
            6 -> R.raw.sound6
            7 -> R.raw.sound7
            8 -> R.raw.sound8
            9 -> R.raw.sound9
            0 -> R.raw.sound0
            else -> {R.raw.sound0}
        }
    }

}
