// Stand-in for the Unity Ads SDK's show options (no ad network here): the project passes them empty.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
