// Stand-in for PhotoView's PhotoViewAttacher (pinch-zoom on an ImageView), which no registry here
// serves. The app only names the type in fields that stay null, so the stand-in has no members.
package com.github.chrisbanes.photoview;

public class PhotoViewAttacher {
}
