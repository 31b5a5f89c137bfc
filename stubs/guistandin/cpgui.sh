#!/bin/sh
# Stand-in for the external control-panel program's executable: runs guistandin.ControlPanelProgram
# from the classes in CPGUI_CLASSPATH (default: target/classes of this checkout).
exec java -cp "${CPGUI_CLASSPATH:-$(dirname "$0")/../../target/classes}" guistandin.ControlPanelProgram "$@"
