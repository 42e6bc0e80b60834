#!/usr/bin/env bash
# Starts the app as a person would here: the stub server (in the launcher's JVM), then the app's
# launcher activity under Robolectric, printing each screen it reaches (see AppLauncher).
cd "$(dirname "$0")/.." && mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 | grep -E "\[launcher\]|ERROR|FAIL"
