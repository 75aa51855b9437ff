#!/usr/bin/env bash
# Starts the app as Android would, with Robolectric as the host and the stand-in backend from
# stubs/ running: prints each screen shown; on x86, where native graphics run, a PNG of each
# lands in target/screens.
cd "$(dirname "$0")/.." || exit 1
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
exec mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
