USING Progress.Lang.*.
