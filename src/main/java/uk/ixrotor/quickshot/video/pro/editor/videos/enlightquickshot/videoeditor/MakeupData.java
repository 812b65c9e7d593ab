package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

/**
 * The values of the look (.yol) last loaded into the photo view: each texture name (a file in
 * its asset folder, "none" for none), its item id (Tid) and its strength (Val, 0..100).
 */
public class MakeupData
{
	public int id;
	public String name, type;

	public int beautyLevel;
	public String filterName;
	public int filterVal;

	public int lipColorId, lipColorVal;
	public int teethWhiten;
	public String blusherTex;
	public int blusherTid, blusherVal;

	public String eyebrowTex;
	public int eyebrowTid, eyebrowCid, eyebrowVal, eyebrowClean;
	public String eyelineTex;
	public int eyelineTid, eyelineVal;
	public String eyelidTex;
	public int eyelidTid, eyelidVal;
	public String eyelashTex;
	public int eyelashTid, eyelashVal;
	public String eyeshadowTex;
	public int eyeshadowTid, eyeshadowVal;
	public String eyeballTex;
	public int eyeballTid, eyeballVal;

	public String cosEyesTex;
	public int cosEyesTid, cosEyesVal;
	public String cosLipsTex;
	public int cosLipsTid, cosLipsVal;
	public String cosDrawTex;
	public int cosDrawTid, cosDrawVal;
	public String cosHalloTex;
	public int cosHalloTid, cosHalloVal;
	public String hairTex;
	public int hairTid, hairColor;

	public MakeupData()
	{
		// A new object starts as "no look".
		reset();
	}

	/** No look: every texture "none", every value 0. */
	public void reset()
	{
		// The ids reset to -1, while the Tid fields reset to 0.
		id = -1;
		name = type = "";
		beautyLevel = filterVal = 0;
		lipColorId = -1;
		lipColorVal = teethWhiten = 0;
		// filterName uses "none" too, though it is not a texture. name and type reset to ""
		// instead.
		filterName = blusherTex = eyebrowTex = eyelineTex = eyelidTex = eyelashTex = "none";
		eyeshadowTex = eyeballTex = cosEyesTex = cosLipsTex = cosDrawTex = cosHalloTex = hairTex = "none";
		blusherTid = blusherVal = eyebrowTid = eyebrowCid = eyebrowVal = eyebrowClean = 0;
		eyelineTid = eyelineVal = eyelidTid = eyelidVal = eyelashTid = eyelashVal = 0;
		eyeshadowTid = eyeshadowVal = eyeballTid = eyeballVal = 0;
		cosEyesTid = cosEyesVal = cosLipsTid = cosLipsVal = cosDrawTid = cosDrawVal = 0;
		cosHalloTid = cosHalloVal = hairTid = hairColor = 0;
	}
}
