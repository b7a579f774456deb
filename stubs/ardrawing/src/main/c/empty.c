/* Stand-in: an empty shared library in place of opencv_world310.dll and ARDrawingApp.dll of the ARDrawing engine, and of the call client's libwebrtc.dll. */
