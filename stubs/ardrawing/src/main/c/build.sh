#!/usr/bin/env bash
# ARDrawing 엔진 스탠드인 빌드: JNI 라이브러리를 ARDrawing.dll로, 빈 라이브러리를 opencv_world310.dll, ARDrawingApp.dll로 만든다.
# 사용: build.sh <java.home> <출력 폴더>
set -euo pipefail
src=$(dirname "$0")
mkdir -p "$2"
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o "$2/ARDrawing.dll" "$src/ardrawing.c"
gcc -shared -fPIC -o "$2/opencv_world310.dll" "$src/empty.c"
gcc -shared -fPIC -o "$2/ARDrawingApp.dll" "$src/empty.c"
# 통화 클라이언트 스탠드인의 네이티브 라이브러리 자리 (setWebRTC가 로드)
gcc -shared -fPIC -o "$2/libwebrtc.dll" "$src/empty.c"
