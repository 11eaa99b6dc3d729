#!/usr/bin/env bash
# Installs what the build needs beside Maven and a JDK 17: Debian's aapt (Android 10, aapt 1) and framework-res.apk.
set -euo pipefail
if command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ]; then exit 0; fi
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip
