package app.cybevio
