message "x".
